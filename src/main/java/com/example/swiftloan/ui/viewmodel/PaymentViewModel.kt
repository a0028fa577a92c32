/*
 * Runs the state for paying one loan EMI. It loads the loan details and repayment schedule, picks
 * the installment to pay, and builds a summary for the screen, using default values where data is
 * missing. It submits payments through the repository, and a successful payment reloads the
 * payment history and the context for that installment. Each value is a private MutableStateFlow
 * shown as a read-only StateFlow. The step, payment option and UPI-launch flag are plain UI state.
 */
package com.example.swiftloan.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.swiftloan.data.model.ActiveLoanDto
import com.example.swiftloan.data.model.EmiItemDto
import com.example.swiftloan.data.model.PayEmiRequest
import com.example.swiftloan.data.model.PayEmiResponseData
import com.example.swiftloan.data.model.PaymentRecordDto
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PaymentViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = LoanRepository(application)

    /**
     * Null means no payment has been tried since the last reset. Otherwise it holds Loading, then
     * the repository result as returned.
     */
    private val _payEmiState = MutableStateFlow<Resource<PayEmiResponseData>?>(null)
    val payEmiState: StateFlow<Resource<PayEmiResponseData>?> = _payEmiState.asStateFlow()

    /**
     * Starts as Loading, so the history shows as loading until loadPaymentHistory first finishes.
     */
    private val _paymentHistory = MutableStateFlow<Resource<List<PaymentRecordDto>>>(Resource.Loading)
    val paymentHistory: StateFlow<Resource<List<PaymentRecordDto>>> = _paymentHistory.asStateFlow()

    /**
     * setStep stores any Int without a range check. resetPayState puts it back to 1.
     */
    private val _currentStep = MutableStateFlow(1)
    val currentStep: StateFlow<Int> = _currentStep.asStateFlow()

    private val _selectedPaymentOption = MutableStateFlow("QR_CODE")
    val selectedPaymentOption: StateFlow<String> = _selectedPaymentOption.asStateFlow()

    // Tracks whether the UPI app has already been launched for this payment
    private val _hasLaunchedUpi = MutableStateFlow(false)
    val hasLaunchedUpi: StateFlow<Boolean> = _hasLaunchedUpi.asStateFlow()

    // Populated from the loan details and repayment schedule fetch
    private val _loanSummary = MutableStateFlow<LoanPaymentSummary?>(null)
    val loanSummary: StateFlow<LoanPaymentSummary?> = _loanSummary.asStateFlow()

    // The loan object pulled from the API
    private val _activeLoan = MutableStateFlow<ActiveLoanDto?>(null)
    val activeLoan: StateFlow<ActiveLoanDto?> = _activeLoan.asStateFlow()

    // The specific EMI being paid
    private val _activeEmi = MutableStateFlow<EmiItemDto?>(null)
    val activeEmi: StateFlow<EmiItemDto?> = _activeEmi.asStateFlow()

    /**
     * Starts true, so the screen treats the context as loading before the first loadPaymentContext
     * call.
     */
    private val _isLoadingContext = MutableStateFlow(true)
    val isLoadingContext: StateFlow<Boolean> = _isLoadingContext.asStateFlow()

    // The message of the last failed context load; null while loading or once loaded
    private val _contextError = MutableStateFlow<String?>(null)
    val contextError: StateFlow<String?> = _contextError.asStateFlow()

    /**
     * The two fetches run one after the other in a single coroutine. On failure, the earlier
     * activeLoan, activeEmi and loanSummary values are kept.
     */
    fun loadPaymentContext(loanNo: String, targetInstallmentNumber: Int? = null) {
        viewModelScope.launch {
            _isLoadingContext.value = true
            _contextError.value = null
            val customer = repository.sessionManager.getCustomer()
            val customerName = customer?.fullName?.takeIf { it.isNotBlank() } ?: "Customer"


            // Fetch loan details, then the repayment schedule
            val loanResult = repository.getLoanDetails(loanNo)
            val scheduleResult = repository.getRepaymentSchedule(loanNo)

            // A failed loan or schedule fetch shows its error; no summary is built from defaults.
            val failed = (loanResult as? Resource.Error) ?: (scheduleResult as? Resource.Error)
            if (failed != null) {
                _contextError.value = failed.message
                _isLoadingContext.value = false
                return@launch
            }
            // A result that is neither Success nor Error leaves loan null, and the defaults below
            // fill in.
            val loan = (loanResult as? Resource.Success)?.data

            _activeLoan.value = loan

            // Pick the requested EMI, or the first one still open in the schedule
            val schedule = (scheduleResult as? Resource.Success)?.data
            val emis = schedule?.emis ?: emptyList()
            // A positive target needs an exact match and gives null if that number is not in the
            // schedule. Zero, a negative number or null uses the fallback chain instead.
            val emi: EmiItemDto? = if (targetInstallmentNumber != null && targetInstallmentNumber > 0) {
                emis.find { it.installmentNumber == targetInstallmentNumber }
            } else {
                // Example: #1 is paid, #2 is pending verification and #3 is open, so #3 is picked.
                // If #2 and #3 are both pending, #2 is picked as the first unpaid one.
                emis.firstOrNull { !it.isPaid && !it.isPendingVerification } ?: emis.firstOrNull { !it.isPaid } ?: schedule?.nextDue ?: emis.firstOrNull()
            }
            _activeEmi.value = emi

            // Use real data if available, else fall back to defaults
            val installNum = emi?.installmentNumber ?: targetInstallmentNumber ?: 1
            // Example: if displayTenure is 0 and the schedule has 24 EMIs, the result is 24. An
            // empty schedule gives 12.
            val totalInst = loan?.displayTenure?.takeIf { it > 0 }
                ?: emis.size.takeIf { it > 0 } ?: 12
            val emiAmt = emi?.dueAmountDouble?.takeIf { it > 0 } 
                ?: loan?.emiAmountDouble?.takeIf { it > 0 } 
                ?: 4430.70
            val lateFine = emi?.fineApplied ?: 0.0
            val rate = loan?.displayInterestRate ?: "12.00"
            val interestAmt = emi?.interestAmount?.toDoubleOrNull() ?: 0.0
            // Example: with no EMI, a loan EMI of 4000 and no fine, the total is 4000. An EMI
            // whose effective amount is 0, due 4430.70 with a 100 fine, gives 4530.70.
            val totalPayable = if (emi != null && emi.effectivePayableAmount > 0.0) {
                emi.effectivePayableAmount
            } else {
                emiAmt + lateFine
            }
            // Becomes an empty string when neither the EMI nor the loan has a date.
            val dueDate = emi?.dueDate ?: loan?.nextDueDate ?: ""
            val loanType = loan?.loanProduct ?: loan?.categoryName ?: "Personal Loan"
            val displayLoanNo = loan?.displayLoanNo?.takeIf { it.isNotBlank() } ?: loanNo

            _loanSummary.value = LoanPaymentSummary(
                loanAccountNo = displayLoanNo,
                installmentNumber = installNum,
                totalInstallments = totalInst,
                emiAmount = emiAmt,
                fineAmount = lateFine,
                interestRate = rate,
                interestAmount = interestAmt,
                totalPayableAmount = totalPayable,
                dueDate = dueDate,
                customerName = customerName,
                loanProduct = loanType
            )
            _isLoadingContext.value = false
        }
    }

    fun setStep(step: Int) {
        _currentStep.value = step
    }

    fun setPaymentOption(option: String) {
        _selectedPaymentOption.value = option
    }

    fun setHasLaunchedUpi(launched: Boolean) {
        _hasLaunchedUpi.value = launched
    }

    fun submitPayment(
        loanNo: String,
        transactionReference: String,
        amount: Double,
        installmentId: Int?,
        installmentNumber: Int?,
        paymentMethod: String,
        proofBase64: String? = null
    ) {
        viewModelScope.launch {
            _payEmiState.value = Resource.Loading
            // Uses the current device time, formatted with the default locale.
            val paidDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            val request = PayEmiRequest(
                loanNo = loanNo,
                transactionReference = transactionReference,
                amount = amount,
                installmentId = installmentId,
                installmentNumber = installmentNumber,
                paymentMethod = paymentMethod,
                paymentDate = paidDate,
                paymentProofBase64 = proofBase64
            )
            // The result is published as it is, Success or Error, for the screen to react to.
            val result = repository.payEmi(request)
            _payEmiState.value = result
            
            // If successful, load updated payment history and refresh context immediately
            if (result is Resource.Success) {
                // Both calls start their own coroutines, so they run at the same time and are not
                // awaited. With a null installmentNumber, the context falls back to the first open
                // EMI.
                loadPaymentHistory(loanNo)
                loadPaymentContext(loanNo, installmentNumber)
            }
        }
    }

    /**
     * A null loanNo is passed straight to the repository. Only the payments list is kept. A result
     * that is neither Success nor Error leaves the state at Loading.
     */
    fun loadPaymentHistory(loanNo: String? = null) {
        viewModelScope.launch {
            _paymentHistory.value = Resource.Loading
            val result = repository.getPaymentHistory(loanNo)
            if (result is Resource.Success) {
                _paymentHistory.value = Resource.Success(result.data.payments)
            } else if (result is Resource.Error) {
                _paymentHistory.value = Resource.Error(result.message)
            }
        }
    }

    /**
     * Clears the payment result and UPI flag and goes back to step 1. The payment option, summary
     * and history stay as they are.
     */
    fun resetPayState() {
        _payEmiState.value = null
        _currentStep.value = 1
        _hasLaunchedUpi.value = false
    }
}
