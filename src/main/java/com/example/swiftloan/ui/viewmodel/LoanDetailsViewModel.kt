/*
 * Loads one loan's details and repayment schedule from LoanRepository, merges them into a single
 * ActiveLoanDto and publishes the result through state flows, and also runs a loan-closing
 * request. load fetches the schedule and then the details inside one coroutine. It fills gaps in
 * the details from a loan record taken from the schedule, then resolves each displayed figure
 * through a chain of fallbacks that ends at fixed defaults. loadedLoanNo and loadJob persist
 * across calls, so a repeat load of the same loan can be skipped and a newer load cancels an older
 * one. closeLoan reports through closeLoanState and forces a reload on success.
 */
package com.example.swiftloan.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.swiftloan.data.model.ActiveLoanDto
import com.example.swiftloan.data.model.RepaymentScheduleData
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoanDetailsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LoanRepository(application)

    private val _loanDetails = MutableStateFlow<Resource<ActiveLoanDto>>(Resource.Loading)
    val loanDetails: StateFlow<Resource<ActiveLoanDto>> = _loanDetails.asStateFlow()

    private val _schedule = MutableStateFlow<Resource<RepaymentScheduleData>>(Resource.Loading)
    val schedule: StateFlow<Resource<RepaymentScheduleData>> = _schedule.asStateFlow()

    // Close loan state
    private val _closeLoanState = MutableStateFlow<Resource<Any>?>(null)
    /**
     * Null means idle: no close request has started since construction or since the last
     * resetCloseState, which the UI can tell apart from Loading.
     */
    val closeLoanState: StateFlow<Resource<Any>?> = _closeLoanState.asStateFlow()

    /**
     * Holds the trimmed number of the latest load, compared ignoring case, so " ab1 " and "AB1"
     * count as the same loan.
     */
    private var loadedLoanNo: String? = null
    private var loadJob: Job? = null

    fun load(loanNo: String, forceReload: Boolean = false) {
        val cleanLoanNo = loanNo.trim()
        // Skips only when not forced, for the same loan, and when the last result was Success; a
        // stored Error or Loading still starts a fresh fetch.
        if (!forceReload && cleanLoanNo.equals(loadedLoanNo, ignoreCase = true) && _loanDetails.value is Resource.Success) {
            return
        }

        // A newer load replaces one still fetching, so a slower stale fetch cannot overwrite it.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // A forced reload of the same loan keeps the old Success visible instead of flashing
            // Loading; a different loan or any non-success state resets both flows.
            if (_loanDetails.value !is Resource.Success || !cleanLoanNo.equals(loadedLoanNo, ignoreCase = true)) {
                _loanDetails.value = Resource.Loading
                _schedule.value = Resource.Loading
            }
            // Set before the fetches, so a repeat call made while this job runs already sees the
            // new number.
            loadedLoanNo = cleanLoanNo
            
            // Fetch schedule, then details
            val scheduleRes = repository.getRepaymentSchedule(cleanLoanNo)
            val detailsRes = repository.getLoanDetails(cleanLoanNo)
            
            // The schedule flow gets the raw repository result, errors included, whatever the
            // details call returned.
            _schedule.value = scheduleRes
            
            // Parse & combine data
            var loanData = (detailsRes as? Resource.Success)?.data
            val scheduleData = (scheduleRes as? Resource.Success)?.data
            // With neither the details nor the schedule there is nothing to show but the error.
            if (loanData == null && scheduleData == null) {
                // Only the details result is surfaced here; the schedule's failure is already in
                // the schedule flow.
                _loanDetails.value = detailsRes
                return@launch
            }
            
            // Null when the schedule failed or extractLoanDto found nothing for this number; the
            // later fallbacks then use the details and the EMI list instead.
            val schedLoan = scheduleData?.extractLoanDto(cleanLoanNo)
            if (schedLoan != null) {
                loanData = if (loanData == null) {
                    schedLoan
                } else {
                    // Each field keeps the details' value unless it is blank, "0.00" or not
                    // positive, and then takes the schedule's value. For example, a details
                    // paidAmount that parses to 0.0 is replaced by the schedule's
                    // displayPaidAmount.
                    loanData.copy(
                        loanNo = if (loanData.displayLoanNo.isNullOrBlank()) schedLoan.displayLoanNo else loanData.displayLoanNo,
                        approvedAmount = if (loanData.approvedAmountDouble > 0.0) loanData.approvedAmount else schedLoan.displayAmount,
                        amount = if (loanData.amount.isNullOrBlank() || loanData.amount == "0.00") schedLoan.amount else loanData.amount,
                        sanctionedAmount = if (loanData.sanctionedAmount.isNullOrBlank() || loanData.sanctionedAmount == "0.00") schedLoan.sanctionedAmount else loanData.sanctionedAmount,
                        interestRate = if (loanData.interestRate.isNullOrBlank() || loanData.interestRate == "0.00") schedLoan.displayInterestRate else loanData.interestRate,
                        tenure = if (loanData.displayTenure <= 0) schedLoan.displayTenure else loanData.displayTenure,
                        paidAmount = if (loanData.paidAmountDouble > 0.0) loanData.paidAmount else schedLoan.displayPaidAmount,
                        outstandingAmount = if (loanData.outstandingAmountDouble > 0.0) loanData.outstandingAmount else schedLoan.displayOutstandingAmount,
                        loanStatus = if (loanData.loanStatus.isNullOrBlank()) schedLoan.loanStatus else loanData.loanStatus
                    )
                }
            }

            val emis = scheduleData?.emis ?: emptyList()
            
            // The first non-blank value wins: merged details, then schedule loan, then the first
            // EMI, then the number the caller passed.
            val resolvedLoanNo = loanData?.displayLoanNo?.takeIf { it.isNotBlank() } 
                ?: schedLoan?.displayLoanNo?.takeIf { it.isNotBlank() }
                ?: emis.firstOrNull()?.loanNo?.takeIf { it.isNotBlank() }
                ?: cleanLoanNo
            
            // For example, both tenures 0 with 10 EMIs gives 10; the fixed default applies only
            // when there are no EMIs at all.
            val resolvedTenure = when {
                loanData != null && loanData.displayTenure > 0 -> loanData.displayTenure
                schedLoan != null && schedLoan.displayTenure > 0 -> schedLoan.displayTenure
                emis.isNotEmpty() -> emis.size
                else -> 12
            }
            
            val resolvedInterestRate = when {
                // The contract of isNullOrBlank lets the compiler treat loanData as non-null on
                // the right of &&, which is why no ?. is needed there.
                !loanData?.displayInterestRate.isNullOrBlank() && loanData.displayInterestRate != "0.00" -> loanData.displayInterestRate
                !schedLoan?.displayInterestRate.isNullOrBlank() && schedLoan.displayInterestRate != "0.00" -> schedLoan.displayInterestRate
                !scheduleData?.interestRate.isNullOrBlank() && scheduleData.interestRate != "0.00" -> scheduleData.interestRate
                else -> "12.00"
            }
            
            // An empty EMI list alone never marks the loan closed; a Closed status or every EMI
            // being paid does.
            val isClosed = loanData?.loanStatus.equals("Closed", ignoreCase = true) ||
                    schedLoan?.loanStatus.equals("Closed", ignoreCase = true) ||
                    (emis.isNotEmpty() && emis.all { it.isPaid })
            
            // Each paid EMI counts its paid amount, or its due amount when the paid amount is not
            // positive. For example, paid EMIs of (0 paid, 1000 due) and (950 paid, 1000 due) sum
            // to 1950.
            val totalPaidFromEmis = emis.filter { it.isPaid }.sumOf { 
                val paid = it.paidAmountDouble
                if (paid > 0) paid else it.dueAmountDouble
            }
            val totalOutstandingFromEmis = emis.filter { !it.isPaid }.sumOf { 
                it.dueAmountDouble
            }
            
            val resolvedAmountDouble = when {
                loanData != null && loanData.approvedAmountDouble > 0.0 -> loanData.approvedAmountDouble
                schedLoan != null && schedLoan.approvedAmountDouble > 0.0 -> schedLoan.approvedAmountDouble
                emis.any { (it.principalAmount?.toDoubleOrNull() ?: 0.0) > 0.0 } -> 
                    emis.sumOf { it.principalAmount?.toDoubleOrNull() ?: 0.0 }
                // The !! on the next line cannot fail, because this condition has already parsed
                // the same value. For example, a remaining balance of 9000 plus 1000 due gives
                // 10000.
                emis.firstOrNull()?.remainingBalance?.toDoubleOrNull()?.let { it > 0.0 } == true -> 
                    emis.first().remainingBalance!!.toDouble() + emis.first().dueAmountDouble
                emis.isNotEmpty() -> {
                    emis.sumOf { it.dueAmountDouble }
                }
                else -> 50000.0
            }
            // Locale.US keeps a dot as the decimal separator on any device, which matches the
            // "0.00" comparisons above.
            val resolvedAmountStr = String.format(Locale.US, "%.2f", resolvedAmountDouble)
            
            val resolvedPaidAmountStr: String
            val resolvedOutstandingAmountStr: String
            
            if (isClosed) {
                // Closed loan: nothing outstanding
                val paidVal = if (loanData != null && loanData.paidAmountDouble > 0.0) {
                    loanData.paidAmountDouble
                } else if (totalPaidFromEmis > 0.0) {
                    totalPaidFromEmis
                } else {
                    // With no paid figure anywhere, a closed loan counts as fully repaid at the
                    // resolved amount.
                    resolvedAmountDouble
                }
                resolvedPaidAmountStr = String.format(Locale.US, "%.2f", paidVal)
                resolvedOutstandingAmountStr = "0.00"
            } else {
                // Partially or unpaid active loan
                val paidVal = if (loanData != null && loanData.paidAmountDouble > 0.0) {
                    loanData.paidAmountDouble
                } else if (totalPaidFromEmis > 0.0) {
                    totalPaidFromEmis
                } else {
                    0.0
                }
                resolvedPaidAmountStr = String.format(Locale.US, "%.2f", paidVal)
                
                // For example, an amount of 10000, 4000 paid and no unpaid EMI dues gives 6000;
                // coerceAtLeast keeps it at zero when paid exceeds the amount.
                val outstandingVal = if (loanData != null && loanData.outstandingAmountDouble > 0.0) {
                    loanData.outstandingAmountDouble
                } else if (totalOutstandingFromEmis > 0.0) {
                    totalOutstandingFromEmis
                } else {
                    (resolvedAmountDouble - paidVal).coerceAtLeast(0.0)
                }
                resolvedOutstandingAmountStr = String.format(Locale.US, "%.2f", outstandingVal)
            }
            
            // A schedule-only result starts from a DTO holding just the number, and every field
            // the copy below sets is filled in.
            val dto = loanData ?: ActiveLoanDto(loanNo = resolvedLoanNo)
            
            // approvedAmount, amount and sanctionedAmount all get the same resolved figure, which
            // overwrites the values merged earlier.
            val finalLoan = dto.copy(
                loanNo = resolvedLoanNo,
                approvedAmount = resolvedAmountStr,
                amount = resolvedAmountStr,
                sanctionedAmount = resolvedAmountStr,
                interestRate = resolvedInterestRate,
                tenure = resolvedTenure,
                paidInstallments = if (isClosed) resolvedTenure else emis.count { it.isPaid },
                remainingInstallments = if (isClosed) 0 else emis.count { !it.isPaid },
                paidAmount = resolvedPaidAmountStr,
                outstandingAmount = resolvedOutstandingAmountStr,
                outstandingBalance = resolvedOutstandingAmountStr,
                loanStatus = if (isClosed) "Closed" else (loanData?.loanStatus?.takeIf { it.isNotBlank() } ?: "Active")
            )
            
            // Success is published even when the details call failed, as long as the schedule
            // supplied data.
            _loanDetails.value = Resource.Success(finalLoan)
        }
    }

    fun closeLoan(loanNo: String) {
        // These jobs are not tracked; only the reload goes through load, which cancels any earlier
        // load.
        viewModelScope.launch {
            _closeLoanState.value = Resource.Loading
            _closeLoanState.value = repository.closeLoan(loanNo)
            
            // Auto reload if success, details and schedule merged as in load
            if (_closeLoanState.value is Resource.Success) {
                // The number is passed untrimmed, and load trims it itself.
                load(loanNo, forceReload = true)
            }
        }
    }

    /**
     * Without this, the last Success or Error stays in the flow and is replayed to any new
     * collector.
     */
    fun resetCloseState() {
        _closeLoanState.value = null
    }

    /**
     * Always refetches, even when the same loan already shows Success.
     */
    fun refresh(loanNo: String) {
        load(loanNo, forceReload = true)
    }
}
