/*
 * Drives a six-step loan application form: each field is a mutable flow, prefilled from the stored
 * customer and any saved verified profile, and the form is validated step by step before one
 * request is built and submitted. Construction first runs a synchronous profile prefill. It then
 * starts two independent coroutines: one fetches categories and products, the other fetches the
 * eligibility results. The loan-calculator properties are recomputed on every read from the
 * current amount, tenure, frequency and selected product. A successful submission writes the
 * entered details back through the session manager so a later application can be prefilled.
 */
package com.example.swiftloan.ui.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.swiftloan.data.model.LoanApplicationRequest
import com.example.swiftloan.data.model.LoanApplicationResponseData
import com.example.swiftloan.data.model.LoanCategoryDto
import com.example.swiftloan.data.model.LoanProductDto
import com.example.swiftloan.data.model.LocationData
import com.example.swiftloan.data.model.VerifiedCustomerLoanProfile
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource
import java.util.Calendar
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoanApplicationViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The session manager below is read from this repository, so remote calls and stored profile
     * data both go through it.
     */
    internal val repository = LoanRepository(application)
    private val sessionManager = repository.sessionManager

    // Step Navigation State
    private val _currentStep = MutableStateFlow(1)
    /**
     * Current step of the form, from 1 to 6; changed only by goToStep, nextStep, previousStep and
     * reset.
     */
    val currentStep: StateFlow<Int> = _currentStep.asStateFlow()

    // Eligibility Check States
    private val _isApplicationRestricted = MutableStateFlow(false)
    /**
     * True when checkEligibility found an active loan or an unfinished application; nextStep and
     * submitApplication refuse to proceed while it is set.
     */
    val isApplicationRestricted: StateFlow<Boolean> = _isApplicationRestricted.asStateFlow()

    private val _restrictionReason = MutableStateFlow<String?>(null)
    /**
     * Message shown for the restriction; null whenever the user is eligible.
     */
    val restrictionReason: StateFlow<String?> = _restrictionReason.asStateFlow()

    private val _activeApplicationNo = MutableStateFlow<String?>(null)
    /**
     * Number of the unfinished application that caused the restriction; stays null when the cause
     * is an active loan.
     */
    val activeApplicationNo: StateFlow<String?> = _activeApplicationNo.asStateFlow()

    // Subsequent Loan Applicant Status
    private val _isSubsequentLoan = MutableStateFlow(false)
    /**
     * Set when the user has prior applications, closed loans or a saved verified profile; in that
     * case checkEligibility also fills blank fields from saved data.
     */
    val isSubsequentLoan: StateFlow<Boolean> = _isSubsequentLoan.asStateFlow()

    // Loan categories and products
    private val _categories = MutableStateFlow<List<LoanCategoryDto>>(DEFAULT_CATEGORIES)
    /**
     * Starts with the built-in categories so a list is available before the network call finishes;
     * loadCategoriesAndProducts replaces it.
     */
    val categories: StateFlow<List<LoanCategoryDto>> = _categories.asStateFlow()

    private val _products = MutableStateFlow<List<LoanProductDto>>(emptyList())
    /**
     * Empty until a product fetch succeeds with at least one product; selectCategory falls back to
     * its first entry.
     */
    val products: StateFlow<List<LoanProductDto>> = _products.asStateFlow()

    // Step 1: Applicant Info (Pre-filled where possible)
    val fullName = MutableStateFlow("")
    /**
     * Personal fields are edited directly by the UI; loadProfileData overwrites them with
     * non-blank stored values, while loadVerifiedSubsequentData only writes fields that are still
     * blank.
     */
    val fatherName = MutableStateFlow("")
    val motherName = MutableStateFlow("")
    val dob = MutableStateFlow("")
    val gender = MutableStateFlow("")
    val maritalStatus = MutableStateFlow("")
    val mobileNumber = MutableStateFlow("")
    val email = MutableStateFlow("")
    val address = MutableStateFlow("")
    val state = MutableStateFlow("")
    val district = MutableStateFlow("")
    val pinCode = MutableStateFlow("")

    // Step 2: Loan Details
    val selectedCategory = MutableStateFlow<LoanCategoryDto?>(null)
    /**
     * May stay null when no product is loaded; the calculator then uses the category rate and the
     * default fee percentage.
     */
    val selectedProduct = MutableStateFlow<LoanProductDto?>(null)
    /**
     * Starts at 0 so that the first catalogue load resets it to the minimum of the chosen product
     * or category.
     */
    val appliedAmount = MutableStateFlow(0.0)
    /**
     * Starts at 0 so the first load picks a default tenure; the value is in months for every
     * repayment frequency.
     */
    val tenureMonths = MutableStateFlow(0)
    /**
     * The calculator compares this against the exact strings "Weekly" and "Daily"; any other
     * value, including "Monthly", is treated as monthly.
     */
    val repaymentFrequency = MutableStateFlow("Monthly")
    val loanPurpose = MutableStateFlow("")

    // Step 3: KYC Details
    val aadhaarNumber = MutableStateFlow("")
    /**
     * KYC fields are kept as typed; spaces and hyphens in the Aadhaar number are stripped during
     * validation, masking and submission.
     */
    val panNumber = MutableStateFlow("")
    val voterId = MutableStateFlow("")
    val drivingLicence = MutableStateFlow("")

    // Step 4: Bank Account Details
    val bankName = MutableStateFlow("")
    /**
     * The confirmation field is compared with the account number after trimming; prefill copies
     * the same value into both.
     */
    val bankAccountNumber = MutableStateFlow("")
    val confirmBankAccountNumber = MutableStateFlow("")
    val bankIfsc = MutableStateFlow("")

    /**
     * Computed on each read from the two account fields; it is not a flow, so observers must watch
     * the fields themselves to see changes. A filled confirmation with a blank account number
     * counts as MISMATCHED, not EMPTY.
     */
    val accountMatchState: AccountMatchState
        get() {
            val acc = bankAccountNumber.value.trim()
            val confirm = confirmBankAccountNumber.value.trim()
            return when {
                confirm.isBlank() -> AccountMatchState.EMPTY
                acc.isNotBlank() && acc == confirm -> AccountMatchState.MATCHED
                else -> AccountMatchState.MISMATCHED
            }
        }

    /**
     * Shorthand for the MATCHED case where only a yes/no answer is needed.
     */
    val isAccountMatching: Boolean
        get() = accountMatchState == AccountMatchState.MATCHED

    /**
     * Shows only the last four digits after stripping spaces and hyphens, e.g. "1234 5678 9012"
     * becomes "XXXX-XXXX-9012"; fewer than four characters give a fully masked value.
     */
    val maskedAadhaar: String
        get() {
            val clean = aadhaarNumber.value.replace(" ", "").replace("-", "").trim()
            return if (clean.length >= 4) "XXXX-XXXX-${clean.takeLast(4)}" else "XXXX-XXXX-XXXX"
        }

    /**
     * Keeps the last four characters of the trimmed account number behind a fixed row of eight
     * dots, whatever the real length.
     */
    val maskedBankAccount: String
        get() {
            val acc = bankAccountNumber.value.trim()
            return if (acc.length >= 4) "••••••••${acc.takeLast(4)}" else "••••••••"
        }

    /**
     * Masks the four digit positions of a 10-character PAN, so "ABCDE1234F" shows as "ABCDE••••F";
     * any other length is returned uppercased but unmasked.
     */
    val maskedPan: String
        get() {
            val pan = panNumber.value.trim().uppercase()
            return if (pan.length == 10) {
                "${pan.take(5)}••••${pan.takeLast(1)}"
            } else pan
        }

    // Loan Calculator Getters
    val annualInterestRate: Double
        get() = selectedProduct.value?.interestRateDouble ?: selectedCategory.value?.interestRateDouble ?: 12.0

    /**
     * Uses the amortising instalment P·r·(1+r)^k / ((1+r)^k − 1), where r is annualInterestRate
     * converted to a per-period rate. annualInterestRate takes the product rate, else the category
     * rate, else 12.0. Returns 0 when the amount or tenure is not positive, and each result is
     * rounded to two decimals by scaling by 100 and rounding.
     */
    val estimatedPeriodicEmi: Double
        get() {
            val p = appliedAmount.value
            val rAnnual = annualInterestRate
            val n = tenureMonths.value
            // This guard also keeps the exponent from being zero, which would make factor − 1
            // zero.
            if (p <= 0.0 || n <= 0) return 0.0

            return if (repaymentFrequency.value == "Weekly") {
                // Tenure in months is converted to weeks: 12 months gives 52 weeks, 6 gives 26,
                // and 1 gives 4.33, which rounds to 4; at least one week is kept.
                val weeksApproxScaled = (n.toDouble() * 52.0) / 12.0
                val weeksApprox = weeksApproxScaled.roundToInt().coerceAtLeast(1)
                val rWeekly = rAnnual / 100.0 / 52.0
                val factor = (1.0 + rWeekly).pow(weeksApprox.toDouble())
                val weeklyInstalment = p * rWeekly * factor / (factor - 1.0)
                // A zero annual rate makes factor exactly 1, so the formula divides 0 by 0 and
                // gives NaN; the fallback then splits the principal evenly over the instalments.
                if (weeklyInstalment.isFinite()) {
                    (weeklyInstalment * 100.0).roundToInt() / 100.0
                } else {
                    p / weeksApprox.toDouble()
                }
            } else if (repaymentFrequency.value == "Daily") {
                // Treats each month as 30 days but spreads the annual rate over 365 days, so 12
                // months gives 360 daily instalments at 12%/365 per day.
                val daysApprox = (n * 30).coerceAtLeast(1)
                val rDaily = rAnnual / 100.0 / 365.0
                val factor = (1.0 + rDaily).pow(daysApprox.toDouble())
                val dailyInstalment = p * rDaily * factor / (factor - 1.0)
                if (dailyInstalment.isFinite()) {
                    (dailyInstalment * 100.0).roundToInt() / 100.0
                } else {
                    p / daysApprox.toDouble()
                }
            } else {
                // Monthly EMI
                val rMonthly = rAnnual / 100.0 / 12.0
                // Example: 100000 at 12% over 12 months gives a monthly rate of 0.01 and a factor
                // of 1.01^12 ≈ 1.126825. The EMI is then ≈ 100000 × 0.01 × 1.126825 / 0.126825 ≈
                // 8884.88.
                val factor = (1.0 + rMonthly).pow(n.toDouble())
                val monthlyEmi = p * rMonthly * factor / (factor - 1.0)
                if (monthlyEmi.isFinite()) {
                    (monthlyEmi * 100.0).roundToInt() / 100.0
                } else {
                    p / n.toDouble()
                }
            }
        }

    /**
     * Uses the same period counts as estimatedPeriodicEmi, so totalPayable multiplies the
     * instalment by matching counts: weekly rounding as above, daily as tenure × 30, and monthly
     * as the tenure itself.
     */
    val installmentsCount: Int
        get() = if (repaymentFrequency.value == "Weekly") {
            val scaled = (tenureMonths.value.toDouble() * 52.0) / 12.0
            scaled.roundToInt().coerceAtLeast(1)
        } else if (repaymentFrequency.value == "Daily") {
            tenureMonths.value * 30
        } else {
            tenureMonths.value
        }

    /**
     * Label for the instalment amount; it uses the same string comparison as the calculator, so
     * unknown frequencies read as monthly.
     */
    val frequencyLabel: String
        get() = if (repaymentFrequency.value == "Weekly") {
            "Weekly Installment"
        } else if (repaymentFrequency.value == "Daily") {
            "Daily Installment"
        } else {
            "Monthly EMI"
        }

    /**
     * Instalment times count, rounded to two decimals; with the monthly example, 8884.88 × 12 =
     * 106618.56. Because the instalment is already rounded, the total is built from the rounded
     * figure.
     */
    val totalPayable: Double
        get() = (estimatedPeriodicEmi * installmentsCount.toDouble() * 100.0).roundToInt() / 100.0

    /**
     * Interest is the excess over the principal, e.g. 106618.56 − 100000 = 6618.56; it is clamped
     * at zero so rounding never yields a negative figure.
     */
    val totalInterestAmount: Double
        get() = (totalPayable - appliedAmount.value).coerceAtLeast(0.0)

    /**
     * Applies the product's fee percentage, or 1.5 when no product is selected; e.g. 1.5% of
     * 100000 gives 1500.00.
     */
    val processingFeeAmount: Double
        get() {
            val pct = selectedProduct.value?.processingFeeDouble ?: 1.5
            val feeVal = appliedAmount.value * (pct / 100.0)
            return (feeVal * 100.0).roundToInt() / 100.0
        }

    // Step 5: Uploaded Documents
    private val _documents = MutableStateFlow<List<UploadedDocInfo>>(
        listOf(
            UploadedDocInfo("aadhaar_front", "Aadhaar Card – Front Side", true),
            UploadedDocInfo("aadhaar_back", "Aadhaar Card – Back Side", true),
            UploadedDocInfo("pan_card", "PAN Card", true),
            UploadedDocInfo("bank_passbook", "Bank Statement / Bank Proof", true)
        )
    )
    /**
     * Four document slots keyed by id. setDocumentUri and removeDocument replace entries by id,
     * and step 5 requires every mandatory slot to hold a uri or base64 data. submitApplication
     * reads the slots back by the same ids.
     */
    val documents: StateFlow<List<UploadedDocInfo>> = _documents.asStateFlow()

    // Step 6: Declaration & Selfie Verification
    val confirmAgreed = MutableStateFlow(false)
    /**
     * The bitmap is for display only; selfieBase64 is the value that submitApplication checks and
     * sends.
     */
    val selfieBitmap = MutableStateFlow<Bitmap?>(null)
    val selfieBase64 = MutableStateFlow<String?>(null)

    // Form Submit Result
    private val _submitState = MutableStateFlow<Resource<LoanApplicationResponseData>?>(null)
    /**
     * Null before any submission, Resource.Loading while the request runs, then the repository
     * result; reset sets it back to null.
     */
    val submitState: StateFlow<Resource<LoanApplicationResponseData>?> = _submitState.asStateFlow()

    /**
     * Holds the single message from the most recent failed check; the navigation methods clear it
     * before validating.
     */
    val validationError = MutableStateFlow<String?>(null)

    /**
     * The profile prefill finishes before either coroutine starts. The eligibility coroutine then
     * fills only fields that are still blank, so stored customer values take priority over the
     * saved verified profile.
     */
    init {
        loadProfileData()
        loadCategoriesAndProducts()
        checkEligibility()
    }

    fun checkEligibility() {
        // The four repository calls start together via async and are awaited in turn, so the
        // slowest call sets the total wait. A call that does not return Resource.Success counts as
        // having no data in the checks below.
        viewModelScope.launch {
            val activeLoansDeferred = async { repository.getActiveLoans() }
            val appStatusDeferred = async { repository.getApplicationStatus() }
            val appHistoryDeferred = async { repository.getApplicationHistory() }
            val closedLoansDeferred = async { repository.getClosedLoans() }

            val activeLoansRes = activeLoansDeferred.await()
            val appStatusRes = appStatusDeferred.await()
            val appHistoryRes = appHistoryDeferred.await()
            val closedLoansRes = closedLoansDeferred.await()

            // Subsequent Loan Detection
            val hasPriorApplications = (appHistoryRes as? Resource.Success)?.data?.applications?.isNotEmpty() == true
            val hasClosedLoans = (closedLoansRes as? Resource.Success)?.data?.closedLoans?.isNotEmpty() == true
            val hasSavedProfile = sessionManager.getVerifiedLoanProfile() != null
            // Any one of the three signals marks the user as a repeat applicant; a saved profile
            // alone is enough, even if both history calls failed.
            val isSubsequent = hasPriorApplications || hasClosedLoans || hasSavedProfile
            
            _isSubsequentLoan.value = isSubsequent
            if (isSubsequent) {
                loadVerifiedSubsequentData()
            }

            // Rule 1: Check active loans
            if (activeLoansRes is Resource.Success) {
                // An active loan outranks every other rule: the restriction is set with no
                // application number and the coroutine ends, so the in-progress check never runs.
                val loans = activeLoansRes.data.activeLoans
                if (loans.isNotEmpty()) {
                    _isApplicationRestricted.value = true
                    _restrictionReason.value = "Already a loan is active. Please close the current loan before applying for a new one."
                    _activeApplicationNo.value = null
                    return@launch
                }
            }

            // Define terminal statuses for application tracking
            val terminalStatuses = listOf(
                "loan approved and closed",
                "loan rejected",
                "loan closed",
                "rejected",
                "closed",
                "approved and closed"
            )

            // Rule 2: Check for an application still in progress
            val currentApp = (appStatusRes as? Resource.Success)?.data?.application
            // A failed status or history call contributes nothing, so an unfinished application
            // can only be found through the calls that succeeded.
            val historyApps = (appHistoryRes as? Resource.Success)?.data?.applications ?: emptyList()
            
            // Combine the current application and the history, excluding duplicates by application number
            val allAppsList = (listOfNotNull(currentApp) + historyApps)
                .distinctBy { it.applicationNo }
                
            // Statuses are trimmed and lowercased before comparison, so "Loan Rejected " counts as
            // terminal, and a blank status is never treated as in progress. distinctBy keeps the
            // first occurrence, so the current application's record wins over a history entry with
            // the same number. find also returns the current application first when it qualifies.
            val inProgressApplication = allAppsList.find { app ->
                val status = app.currentStatus.trim().lowercase()
                status.isNotBlank() && status !in terminalStatuses
            }

            if (inProgressApplication != null) {
                _isApplicationRestricted.value = true
                _restrictionReason.value = "You already have an active loan application under process. A new loan application can be submitted after the current application is completed."
                _activeApplicationNo.value = inProgressApplication.applicationNo
                return@launch
            }

            // Eligible to apply
            _isApplicationRestricted.value = false
            // Reaching here clears any restriction left from an earlier run, which matters when
            // reset calls checkEligibility again.
            _restrictionReason.value = null
            _activeApplicationNo.value = null
        }
    }

    /**
     * Copies stored customer fields into the form, skipping blank or null values so existing
     * values stay; it does nothing when no customer is stored.
     */
    private fun loadProfileData() {
        sessionManager.getCustomer()?.let { cust ->
            if (cust.fullName.isNotBlank()) fullName.value = cust.fullName
            if (cust.mobileNumber.isNotBlank()) mobileNumber.value = cust.mobileNumber
            if (cust.email.isNotBlank()) email.value = cust.email
            // Autofill customer profile data
            cust.dob?.takeIf { it.isNotBlank() }?.let { dob.value = it }
            cust.gender?.takeIf { it.isNotBlank() }?.let { gender.value = it }
            cust.maritalStatus?.takeIf { it.isNotBlank() }?.let { maritalStatus.value = it }
            cust.fatherName?.takeIf { it.isNotBlank() }?.let { fatherName.value = it }
            cust.motherName?.takeIf { it.isNotBlank() }?.let { motherName.value = it }
            cust.address?.takeIf { it.isNotBlank() }?.let { address.value = it }
            cust.pinCode?.takeIf { it.isNotBlank() }?.let { pinCode.value = it }
            
            // A saved district is kept only if it belongs to the saved state; otherwise the first
            // district of that state is chosen, or an empty string if the state has none. With no
            // saved state the district is cleared, so no district is left without a state.
            val savedState = cust.state
            if (!savedState.isNullOrBlank()) {
                state.value = savedState
                val validDistricts = LocationData.getDistrictsForState(savedState)
                val savedDistrict = cust.district
                if (savedDistrict != null && validDistricts.contains(savedDistrict)) {
                    district.value = savedDistrict
                } else {
                    district.value = validDistricts.firstOrNull() ?: ""
                }
            } else {
                district.value = ""
            }
        }
    }

    /**
     * Fills only fields that are still blank, first from the saved verified profile. Only when no
     * verified profile is saved does it fall back to the stored customer, and then only for the
     * parent names, marital status, KYC and bank fields.
     */
    private fun loadVerifiedSubsequentData() {
        sessionManager.getVerifiedLoanProfile()?.let { verified ->
            if (fullName.value.isBlank()) verified.applicantName?.takeIf { it.isNotBlank() }?.let { fullName.value = it }
            if (fatherName.value.isBlank()) verified.fatherName?.takeIf { it.isNotBlank() }?.let { fatherName.value = it }
            if (motherName.value.isBlank()) verified.motherName?.takeIf { it.isNotBlank() }?.let { motherName.value = it }
            if (dob.value.isBlank()) verified.dob?.takeIf { it.isNotBlank() }?.let { dob.value = it }
            if (gender.value.isBlank()) verified.gender?.takeIf { it.isNotBlank() }?.let { gender.value = it }
            if (maritalStatus.value.isBlank()) verified.maritalStatus?.takeIf { it.isNotBlank() }?.let { maritalStatus.value = it }
            if (mobileNumber.value.isBlank()) verified.mobileNumber?.takeIf { it.isNotBlank() }?.let { mobileNumber.value = it }
            if (email.value.isBlank()) verified.email?.takeIf { it.isNotBlank() }?.let { email.value = it }
            if (address.value.isBlank()) verified.address?.takeIf { it.isNotBlank() }?.let { address.value = it }
            if (state.value.isBlank()) verified.state?.takeIf { it.isNotBlank() }?.let { state.value = it }
            if (district.value.isBlank()) verified.district?.takeIf { it.isNotBlank() }?.let { district.value = it }
            if (pinCode.value.isBlank()) verified.pinCode?.takeIf { it.isNotBlank() }?.let { pinCode.value = it }

            // KYC Details prefill
            if (aadhaarNumber.value.isBlank()) verified.kycAadhaar?.takeIf { it.isNotBlank() }?.let { aadhaarNumber.value = it }
            if (panNumber.value.isBlank()) verified.kycPan?.takeIf { it.isNotBlank() }?.let { panNumber.value = it }
            if (voterId.value.isBlank()) verified.voterId?.takeIf { it.isNotBlank() }?.let { voterId.value = it }
            if (drivingLicence.value.isBlank()) verified.drivingLicence?.takeIf { it.isNotBlank() }?.let { drivingLicence.value = it }

            // Bank Account Details prefill
            if (bankName.value.isBlank()) verified.bankName?.takeIf { it.isNotBlank() }?.let { bankName.value = it }
            // The confirmation field gets the same value, so the prefilled account shows as
            // MATCHED and step 4's confirmation check passes without retyping.
            if (bankAccountNumber.value.isBlank()) verified.bankAccNo?.takeIf { it.isNotBlank() }?.let {
                bankAccountNumber.value = it
                confirmBankAccountNumber.value = it
            }
            if (bankIfsc.value.isBlank()) verified.bankIfsc?.takeIf { it.isNotBlank() }?.let { bankIfsc.value = it }
        } ?: run {
            // Fallback: preload from the standard customer profile model if verified profile is missing
            sessionManager.getCustomer()?.let { cust ->
                if (fatherName.value.isBlank()) cust.fatherName?.takeIf { it.isNotBlank() }?.let { fatherName.value = it }
                if (motherName.value.isBlank()) cust.motherName?.takeIf { it.isNotBlank() }?.let { motherName.value = it }
                if (maritalStatus.value.isBlank()) cust.maritalStatus?.takeIf { it.isNotBlank() }?.let { maritalStatus.value = it }

                // KYC Details prefill
                if (aadhaarNumber.value.isBlank()) cust.kycAadhaar?.takeIf { it.isNotBlank() }?.let { aadhaarNumber.value = it }
                if (panNumber.value.isBlank()) cust.kycPan?.takeIf { it.isNotBlank() }?.let { panNumber.value = it }
                if (voterId.value.isBlank()) cust.voterId?.takeIf { it.isNotBlank() }?.let { voterId.value = it }
                if (drivingLicence.value.isBlank()) cust.drivingLicence?.takeIf { it.isNotBlank() }?.let { drivingLicence.value = it }

                // Bank Account Details prefill
                if (bankName.value.isBlank()) cust.bankName?.takeIf { it.isNotBlank() }?.let { bankName.value = it }
                if (bankAccountNumber.value.isBlank()) cust.bankAccNo?.takeIf { it.isNotBlank() }?.let {
                    bankAccountNumber.value = it
                    confirmBankAccountNumber.value = it
                }
                if (bankIfsc.value.isBlank()) cust.bankIfsc?.takeIf { it.isNotBlank() }?.let { bankIfsc.value = it }
            }
        }
    }

    /**
     * Choosing the same state again does nothing, so a district the user already picked is kept; a
     * new state resets the district to its first valid entry, or to an empty string.
     */
    fun onStateSelected(newState: String) {
        if (state.value != newState) {
            state.value = newState
            val validDistricts = LocationData.getDistrictsForState(newState)
            district.value = validDistricts.firstOrNull() ?: ""
        }
    }

    /**
     * Resolves categories, then picks a category and a product, then clamps amount and tenure. A
     * positive preselectedCategoryId that exists in the list overrides the current selection.
     */
    fun loadCategoriesAndProducts(preselectedCategoryId: Int? = null) {
        viewModelScope.launch {
            // 1. Fetch Categories
            var resolvedCategories = emptyList<LoanCategoryDto>()
            val catsRes = repository.getCategories()
            if (catsRes is Resource.Success && catsRes.data.categories.isNotEmpty()) {
                resolvedCategories = catsRes.data.categories
            } else {
                // Fallback to home dashboard categories
                val homeRes = repository.getHomeDashboard()
                // Falls back in order to the dashboard's categories, then the list already held
                // (initially the built-in one), then the built-in list.
                if (homeRes is Resource.Success && homeRes.data.categories.isNotEmpty()) {
                    resolvedCategories = homeRes.data.categories
                } else if (_categories.value.isNotEmpty()) {
                    resolvedCategories = _categories.value
                } else {
                    resolvedCategories = DEFAULT_CATEGORIES
                }
            }
            _categories.value = resolvedCategories

            // Determine active category
            val targetCategory = if (preselectedCategoryId != null && preselectedCategoryId > 0) {
                // The elvis operator applies to the whole if-else, so an id missing from the new
                // list, or no usable id at all, falls back to the first category.
                resolvedCategories.find { it.categoryId == preselectedCategoryId }
            } else if (selectedCategory.value != null && selectedCategory.value!!.categoryId > 0) {
                resolvedCategories.find { it.categoryId == selectedCategory.value!!.categoryId }
            } else {
                null
            } ?: resolvedCategories.firstOrNull()

            // An empty category list leaves the current selection as it was.
            if (targetCategory != null) {
                selectedCategory.value = targetCategory
            }

            // 2. Fetch Products
            val prodsRes = repository.getProducts()
            // Products and the product selection are replaced only on a successful, non-empty
            // fetch; otherwise any previously selected product stays. The chosen product is the
            // first one in the selected category, else the first overall; category id 1 is used
            // when nothing is selected.
            if (prodsRes is Resource.Success && prodsRes.data.products.isNotEmpty()) {
                val prods = prodsRes.data.products
                _products.value = prods

                val catId = selectedCategory.value?.categoryId ?: 1
                val matchingProduct = prods.find { it.categoryId == catId } ?: prods.firstOrNull()
                selectedProduct.value = matchingProduct
            }

            // 3. Update limits in step 2 states based on selected product
            val prod = selectedProduct.value
            // Limits come from the product, then the category, then fixed defaults. An amount that
            // is zero, negative or outside the limits is reset to the minimum.
            val minAmt = prod?.minAmountDouble ?: selectedCategory.value?.minAmountDouble ?: 10000.0
            val maxAmt = prod?.maxAmountDouble ?: selectedCategory.value?.maxAmountDouble ?: 500000.0
            
            val curAmt = appliedAmount.value
            if (curAmt <= 0.0 || curAmt < minAmt || curAmt > maxAmt) {
                appliedAmount.value = minAmt
            }

            // Select default tenure from product's availableTenure if it's not already set to a valid tenure
            if (tenureMonths.value <= 0) {
                // Tenure is set only when it is not yet positive. It takes the first integer in
                // the comma-separated availableTenure, so "12,24,36" gives 12 and entries that do
                // not parse are skipped; with none, it uses 12 months.
                val firstTenure = prod?.availableTenure?.split(",")
                    ?.mapNotNull { it.trim().toIntOrNull() }
                    ?.firstOrNull()
                tenureMonths.value = firstTenure ?: 12
            }
        }
    }

    /**
     * Switching category re-picks the product, falling back to the first product overall when none
     * shares the category id. Amount and tenure are then re-clamped, so the amount fits the new
     * limits and the tenure the maximum.
     */
    fun selectCategory(category: LoanCategoryDto) {
        selectedCategory.value = category
        
        // Match product of the same category ID
        val matching = _products.value.find { it.categoryId == category.categoryId }
        selectedProduct.value = matching ?: _products.value.firstOrNull()

        // Bound base loan amount limit
        val minAmt = selectedProduct.value?.minAmountDouble ?: category.minAmountDouble
        val maxAmt = selectedProduct.value?.maxAmountDouble ?: category.maxAmountDouble
        
        val curAmt = appliedAmount.value
        if (curAmt <= 0.0 || curAmt < minAmt || curAmt > maxAmt) {
            appliedAmount.value = minAmt
        }

        // Bound tenure inside max tenure limits
        val maxTenure = selectedProduct.value?.maxTenureInt ?: 24
        if (tenureMonths.value > maxTenure || tenureMonths.value <= 0) {
            val firstTenure = selectedProduct.value?.availableTenure?.split(",")
                ?.mapNotNull { it.trim().toIntOrNull() }
                ?.firstOrNull()
            tenureMonths.value = firstTenure ?: maxTenure.coerceAtMost(12)
        }
    }

    /**
     * Applies the same clamping as selectCategory, but against the given product only; the
     * selected category is left unchanged.
     */
    fun selectProduct(product: LoanProductDto) {
        selectedProduct.value = product
        
        // Check bounds
        val minAmt = product.minAmountDouble
        val maxAmt = product.maxAmountDouble
        val curAmt = appliedAmount.value
        if (curAmt <= 0.0 || curAmt < minAmt || curAmt > maxAmt) {
            appliedAmount.value = minAmt
        }

        val maxTenure = product.maxTenureInt
        if (tenureMonths.value > maxTenure || tenureMonths.value <= 0) {
            val firstTenure = product.availableTenure?.split(",")
                ?.mapNotNull { it.trim().toIntOrNull() }
                ?.firstOrNull()
            tenureMonths.value = firstTenure ?: maxTenure.coerceAtMost(12)
        }
    }

    /**
     * Expects three hyphen-separated numeric parts, year first. Returns -1 for any other shape or
     * any non-numeric part, and step 1 then rejects that value through its under-18 check.
     */
    fun calculateAge(dobStr: String): Int {
        try {
            val parts = dobStr.split("-")
            if (parts.size != 3) return -1
            val y = parts[0].toInt()
            // Calendar months are zero-based, so month 1 in the string becomes 0.
            val m = parts[1].toInt() - 1
            val d = parts[2].toInt()
            val dobCal = Calendar.getInstance()
            dobCal.set(y, m, d, 0, 0, 0)
            
            val today = Calendar.getInstance()
            var age = today.get(Calendar.YEAR) - dobCal.get(Calendar.YEAR)
            // The age drops by one when this year's birthday, compared by month and day, has not
            // yet come.
            val monthDiff = today.get(Calendar.MONTH) - dobCal.get(Calendar.MONTH)
            // Example: born on the 15th of a month, with today the 10th of that same month, gives
            // monthDiff 0 and 10 < 15, so one year is subtracted.
            if (monthDiff < 0 || (monthDiff == 0 && today.get(Calendar.DAY_OF_MONTH) < dobCal.get(Calendar.DAY_OF_MONTH))) {
                age--
            }
            return age
        } catch (e: Exception) {
            return -1
        }
    }

    /**
     * Replaces the list with a mapped copy so the StateFlow holds a new value; an unknown docId
     * leaves every entry as it was. uri, base64 and fileName are replaced together, so passing
     * null for one clears that part.
     */
    fun setDocumentUri(docId: String, uri: Uri?, base64: String?, fileName: String?) {
        _documents.value = _documents.value.map {
            if (it.id == docId) it.copy(uri = uri, base64 = base64, fileName = fileName) else it
        }
    }

    /**
     * Clears all three attachment fields, which makes a mandatory slot fail step 5 again.
     */
    fun removeDocument(docId: String) {
        _documents.value = _documents.value.map {
            if (it.id == docId) it.copy(uri = null, base64 = null, fileName = null) else it
        }
    }

    /**
     * Jumps straight to any step from 1 to 6 without running nextStep's checks; any other number
     * is ignored and leaves the error message intact.
     */
    fun goToStep(step: Int) {
        if (step in 1..6) {
            validationError.value = null
            _currentStep.value = step
        }
    }

    /**
     * Validates only the current step. Checks run in the order written, and the first failure sets
     * validationError and returns false. The restriction check runs before all of them, so a
     * restricted user cannot advance from any step.
     */
    fun nextStep(): Boolean {
        validationError.value = null
        
        if (_isApplicationRestricted.value) {
            validationError.value = _restrictionReason.value ?: "Application restricted at this time."
            return false
        }

        when (_currentStep.value) {
            1 -> {
                // Validate Step 1
                if (fullName.value.trim().isBlank()) {
                    validationError.value = "Full Name is mandatory"
                    return false
                }
                if (fatherName.value.trim().isBlank()) {
                    validationError.value = "Father's Name is mandatory"
                    return false
                }
                if (motherName.value.trim().isBlank()) {
                    validationError.value = "Mother's Name is mandatory"
                    return false
                }
                if (dob.value.isBlank()) {
                    validationError.value = "Date of Birth is mandatory"
                    return false
                }
                // calculateAge returns -1 for an unparseable date, which also fails this check.
                val age = calculateAge(dob.value)
                if (age < 18) {
                    validationError.value = "Only customers aged 18 years or above are eligible. Current age is $age years."
                    return false
                }
                if (gender.value.trim().isBlank()) {
                    validationError.value = "Please select your Gender"
                    return false
                }
                if (maritalStatus.value.trim().isBlank()) {
                    validationError.value = "Please select your Marital Status"
                    return false
                }
                if (mobileNumber.value.trim().length != 10) {
                    validationError.value = "Valid 10-digit registered mobile number is required"
                    return false
                }
                // A blank email is accepted; a filled one needs only an "@" and a "." somewhere in
                // it.
                if (email.value.trim().isNotBlank() && (!email.value.contains("@") || !email.value.contains("."))) {
                    validationError.value = "Please enter a valid email address (or leave blank)"
                    return false
                }
                if (pinCode.value.trim().length != 6 || !pinCode.value.all { it.isDigit() }) {
                    validationError.value = "Please enter a valid 6-digit PIN code"
                    return false
                }
                // State and district are checked as trimmed values against LocationData, and the
                // district must belong to the selected state.
                if (state.value.trim().isBlank() || !LocationData.isValidState(state.value.trim())) {
                    validationError.value = "Please select a valid State"
                    return false
                }
                if (district.value.trim().isBlank() || !LocationData.isValidDistrict(state.value.trim(), district.value.trim())) {
                    validationError.value = "Please select a valid District for ${state.value.trim()}"
                    return false
                }
                if (address.value.trim().isBlank()) {
                    validationError.value = "Residential Address is mandatory"
                    return false
                }
            }
            2 -> {
                // Validate Step 2
                val prod = selectedProduct.value
                if (prod == null) {
                    validationError.value = "Please select a Loan Product"
                    return false
                }
                val amt = appliedAmount.value
                // Limits here come only from the selected product, not from the category fallback
                // used while loading; the message truncates them to whole rupees.
                val minAmt = prod.minAmountDouble
                val maxAmt = prod.maxAmountDouble
                if (amt < minAmt || amt > maxAmt) {
                    validationError.value = "Loan amount must be between ₹${minAmt.toInt()} and ₹${maxAmt.toInt()}"
                    return false
                }
                if (tenureMonths.value <= 0) {
                    validationError.value = "Please select a valid Repayment Tenure"
                    return false
                }
                if (repaymentFrequency.value.isBlank()) {
                    validationError.value = "Please select Repayment Frequency"
                    return false
                }
                if (loanPurpose.value.trim().isBlank()) {
                    validationError.value = "Please select or enter the purpose of your loan"
                    return false
                }
            }
            3 -> {
                // Validate Step 3 (KYC Details)
                val cleanAadhaar = aadhaarNumber.value.replace(" ", "").replace("-", "").trim()
                if (cleanAadhaar.length != 12 || !cleanAadhaar.all { it.isDigit() }) {
                    validationError.value = "Aadhaar Card Number must be exactly 12 digits"
                    return false
                }
                if (cleanAadhaar.startsWith("0") || cleanAadhaar.startsWith("1")) {
                    validationError.value = "Please enter a valid 12-digit Aadhaar Card Number"
                    return false
                }
                val cleanPan = panNumber.value.trim().uppercase()
                // PAN must be five letters, four digits and one letter after trimming and
                // uppercasing, so lowercase input is accepted.
                val panPattern = Regex("^[A-Z]{5}[0-9]{4}[A-Z]{1}$")
                if (!cleanPan.matches(panPattern)) {
                    validationError.value = "Enter valid 10-character PAN (e.g. ABCDE1234F)"
                    return false
                }
                
                // Voter ID optional but minimum 8 if filled
                val cleanVoterId = voterId.value.trim().uppercase()
                // The optional IDs are checked only for length when filled; their content is not
                // inspected.
                if (cleanVoterId.isNotBlank() && cleanVoterId.length < 8) {
                    validationError.value = "Voter ID must be at least 8 characters (or leave blank)"
                    return false
                }

                // Driving Licence optional but minimum 8 if filled
                val cleanDrivingLicence = drivingLicence.value.trim().uppercase()
                if (cleanDrivingLicence.isNotBlank() && cleanDrivingLicence.length < 8) {
                    validationError.value = "Driving Licence must be at least 8 characters (or leave blank)"
                    return false
                }
            }
            4 -> {
                // Validate Step 4 (Bank Account Details)
                if (bankName.value.trim().isBlank()) {
                    validationError.value = "Bank Name is mandatory"
                    return false
                }
                val acc = bankAccountNumber.value.trim()
                val confirmAcc = confirmBankAccountNumber.value.trim()
                
                // The account number must be 8 to 20 characters, all digits; the confirmation must
                // then equal it exactly after trimming.
                if (acc.length !in 8..20 || !acc.all { it.isDigit() }) {
                    validationError.value = "Bank Account Number must be between 8 and 20 numeric digits"
                    return false
                }
                if (confirmAcc.isBlank()) {
                    validationError.value = "Please re-enter your account number to confirm"
                    return false
                }
                if (acc != confirmAcc) {
                    validationError.value = "Confirm Bank Account Number does not match Bank Account Number"
                    return false
                }

                // Bank IFSC Code strict format: ^[A-Z]{4}0[A-Z0-9]{6}$
                val cleanIfsc = bankIfsc.value.trim().uppercase()
                // Four letters, a literal zero, then six letters or digits, 11 characters in all,
                // matched after uppercasing.
                val ifscPattern = Regex("^[A-Z]{4}0[A-Z0-9]{6}$")
                if (!cleanIfsc.matches(ifscPattern)) {
                    validationError.value = "Enter valid 11-character IFSC Code (e.g. SBIN0001234)"
                    return false
                }
            }
            5 -> {
                // Validate Step 5 (Documents Upload)
                val missingMandatory = _documents.value.find { it.isMandatory && it.uri == null && it.base64 == null }
                if (missingMandatory != null) {
                    validationError.value = "Please upload required document: ${missingMandatory.title}"
                    return false
                }
            }
            6 -> {
                // The last step only checks the declaration and returns true without changing the
                // step; the selfie is checked later by submitApplication.
                if (!confirmAgreed.value) {
                    validationError.value = "Please confirm the declaration and accept the Terms & Conditions"
                    return false
                }
                return true
            }
        }

        // Steps 1 to 5 advance by one after passing their checks.
        if (_currentStep.value < 6) {
            _currentStep.value += 1
            return true
        }
        return true
    }

    /**
     * Never goes below step 1, runs no validation, and clears any error message.
     */
    fun previousStep() {
        validationError.value = null
        if (_currentStep.value > 1) {
            _currentStep.value -= 1
        }
    }

    /**
     * Sets the preview bitmap and the encoded data together; clearSelfie resets both.
     */
    fun setSelfie(bitmap: Bitmap, base64: String) {
        selfieBitmap.value = bitmap
        selfieBase64.value = base64
    }

    fun clearSelfie() {
        selfieBitmap.value = null
        selfieBase64.value = null
    }

    /**
     * The restriction and declaration checks run again here, and a selfie is required, since
     * submission does not depend on nextStep having been called. Any failure sets validationError
     * and sends nothing.
     */
    fun submitApplication() {
        if (_isApplicationRestricted.value) {
            validationError.value = _restrictionReason.value ?: "You cannot apply while an application/loan is active."
            return
        }

        if (!confirmAgreed.value) {
            validationError.value = "Please accept the Terms & Conditions"
            return
        }
        if (selfieBase64.value.isNullOrBlank()) {
            validationError.value = "Selfie verification is required before submitting"
            return
        }

        viewModelScope.launch {
            // Set before the request is built, so observers see Loading at once.
            _submitState.value = Resource.Loading

            // Each slot maps to its base64 data when present, else its uri as a string, else null,
            // keyed by the ids used below.
            val documentDataById = _documents.value.associate { doc ->
                doc.id to (doc.base64 ?: doc.uri?.toString())
            }

            // Strip spaces and hyphens, uppercase the codes
            val cleanAadhaarNumber = aadhaarNumber.value.replace(" ", "").replace("-", "").trim()
            val cleanPanNumber = panNumber.value.trim().uppercase()
            val cleanBankIfsc = bankIfsc.value.trim().uppercase()

            // Field values are read at this point inside the coroutine. The full name is reused as
            // both the PAN card name and the account holder name. Product id 1 is sent when no
            // product is selected, and a blank voter ID or driving licence is sent as null.
            val request = LoanApplicationRequest(
                productId = selectedProduct.value?.productId ?: 1,
                appliedAmount = appliedAmount.value,
                tenure = tenureMonths.value,
                repaymentFrequency = repaymentFrequency.value,
                purpose = loanPurpose.value.trim(),

                // Personal Information
                applicantName = fullName.value.trim(),
                fatherName = fatherName.value.trim(),
                motherName = motherName.value.trim(),
                dob = dob.value.trim(),
                gender = gender.value.trim(),
                maritalStatus = maritalStatus.value.trim(),
                mobileNumber = mobileNumber.value.trim(),
                email = email.value.trim(),
                address = address.value.trim(),
                state = state.value.trim(),
                district = district.value.trim(),
                pinCode = pinCode.value.trim(),

                // KYC Details
                panCardName = fullName.value.trim(),
                kycAadhaar = cleanAadhaarNumber,
                kycPan = cleanPanNumber,
                voterId = voterId.value.trim().takeIf { it.isNotBlank() },
                drivingLicence = drivingLicence.value.trim().takeIf { it.isNotBlank() },

                // Bank Account Details
                bankName = bankName.value.trim(),
                bankAccHolder = fullName.value.trim(),
                bankAccNo = bankAccountNumber.value.trim(),
                bankIfsc = cleanBankIfsc,

                // Documents Upload
                aadhaarFront = documentDataById["aadhaar_front"],
                aadhaarBack = documentDataById["aadhaar_back"],
                panCard = documentDataById["pan_card"],
                bankPassbook = documentDataById["bank_passbook"],

                // Selfie Verification
                selfie = selfieBase64.value
            )

            val result = repository.applyLoan(request)
            _submitState.value = result

            // Only on success are the details saved as the verified profile, which
            // loadVerifiedSubsequentData reads on the next application. The stored customer also
            // gets the new date of birth and the selfie as profile image. Blank optional IDs are
            // saved as empty strings, which the prefill skips because it ignores blank values.
            if (result is Resource.Success) {
                // Save the verified profile for subsequent loan auto-fill
                sessionManager.saveVerifiedLoanProfile(
                    VerifiedCustomerLoanProfile(
                        applicantName = fullName.value.trim(),
                        fatherName = fatherName.value.trim(),
                        motherName = motherName.value.trim(),
                        dob = dob.value.trim(),
                        gender = gender.value.trim(),
                        maritalStatus = maritalStatus.value.trim(),
                        mobileNumber = mobileNumber.value.trim(),
                        email = email.value.trim(),
                        address = address.value.trim(),
                        state = state.value.trim(),
                        district = district.value.trim(),
                        pinCode = pinCode.value.trim(),
                        kycAadhaar = cleanAadhaarNumber,
                        kycPan = cleanPanNumber,
                        voterId = voterId.value.trim(),
                        drivingLicence = drivingLicence.value.trim(),
                        bankName = bankName.value.trim(),
                        bankAccNo = bankAccountNumber.value.trim(),
                        bankIfsc = cleanBankIfsc
                    )
                )

                // Update SessionManager Customer Info
                val currentCust = sessionManager.getCustomer()
                // Nothing is updated when no customer is stored.
                if (currentCust != null) {
                    sessionManager.saveCustomer(
                        currentCust.copy(
                            dob = dob.value.trim(),
                            profileImage = selfieBase64.value ?: currentCust.profileImage
                        )
                    )
                }
            } else if (result is Resource.Error) {
                // Surface the error message returned by the backend
                validationError.value = result.message
            }
        }
    }

    /**
     * Returns to step 1 and clears the declaration, selfie, purpose, error and submission result.
     * Personal, KYC, bank, amount, tenure and document data are kept. checkEligibility then
     * recomputes the restriction and may fill blank fields again.
     */
    fun reset() {
        _currentStep.value = 1
        _submitState.value = null
        validationError.value = null
        confirmAgreed.value = false
        clearSelfie()
        loanPurpose.value = ""
        // Re-run Eligibility & Autofills
        checkEligibility()
    }

    /**
     * EMPTY only when the confirmation is blank; MATCHED needs a non-blank account number equal to
     * the confirmation after trimming.
     */
    enum class AccountMatchState {
        EMPTY, MATCHED, MISMATCHED
    }

    companion object {
        /**
         * Built-in category list, used as the initial value of categories and as the last fallback
         * in loadCategoriesAndProducts.
         */
        val DEFAULT_CATEGORIES = listOf(
            LoanCategoryDto(1, "Personal Loan", "5000.00", "1000000.00", "12,24,36,48,60", "12.00", null, null, "Quick personal loans with minimal documentation", null),
            LoanCategoryDto(2, "Business Loan", "5000.00", "1000000.00", "12,24,36,48,60,84", "12.00", null, null, "Funding solutions for business expansion and working capital", null),
            LoanCategoryDto(3, "Education Loan", "5000.00", "1000000.00", "12,24,36,60,120", "7.50", null, null, "Low interest loans for higher education and courses", null),
            LoanCategoryDto(4, "Home Loan", "5000.00", "1000000.00", "60,120,180,240", "8.50", null, null, "Affordable financing for home purchase and renovation", null),
            LoanCategoryDto(5, "Gold Loan", "5000.00", "1000000.00", "3,6,12,24,36", "9.90", null, null, "Instant loan against gold jewelry with doorstep service", null),
            LoanCategoryDto(6, "Vehicle Loan", "5000.00", "1000000.00", "12,24,36,48,60,84", "9.00", null, null, "Drive home your dream car or two-wheeler today", null)
        )
    }
}
