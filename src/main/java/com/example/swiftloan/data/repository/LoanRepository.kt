/*
 * Wraps each backend call into a Resource result through safeApiCall, and keeps the session in
 * step with auth, profile and branch responses. It also tracks EMI payments the server has
 * accepted but not yet resolved. Each pending submission is held twice: in a process-wide map in
 * the companion object and in the list persisted by SessionManager. payEmi adds an entry after a
 * successful submission. getRepaymentSchedule and getPaymentHistory remove entries once the server
 * reports the installment paid, approved or rejected, and overlay the remaining ones onto the data
 * they return. getLoanDetails tries a direct lookup, then searches the active loan list, then the
 * closed loan list.
 */
package com.example.swiftloan.data.repository

import android.content.Context
import com.example.swiftloan.data.api.ApiClient
import com.example.swiftloan.data.model.ActiveLoanDto
import com.example.swiftloan.data.model.ActiveLoansResponseData
import com.example.swiftloan.data.model.ApiResponse
import com.example.swiftloan.data.model.ApplicationHistoryResponseData
import com.example.swiftloan.data.model.ApplicationStatusResponseData
import com.example.swiftloan.data.model.AssignBranchRequest
import com.example.swiftloan.data.model.AuthResponseData
import com.example.swiftloan.data.model.BannersResponseData
import com.example.swiftloan.data.model.BranchChangeHistoryData
import com.example.swiftloan.data.model.BranchChangeResponseData
import com.example.swiftloan.data.model.BranchDto
import com.example.swiftloan.data.model.BranchHierarchyData
import com.example.swiftloan.data.model.CategoriesResponseData
import com.example.swiftloan.data.model.CheckMobileData
import com.example.swiftloan.data.model.CloseLoanRequest
import com.example.swiftloan.data.model.ClosedLoansResponseData
import com.example.swiftloan.data.model.CreateTicketRequest
import com.example.swiftloan.data.model.CustomerDto
import com.example.swiftloan.data.model.EmiItemDto
import com.example.swiftloan.data.model.HomeDashboardData
import com.example.swiftloan.data.model.LoanApplicationRequest
import com.example.swiftloan.data.model.LoanApplicationResponseData
import com.example.swiftloan.data.model.LoginRequest
import com.example.swiftloan.data.model.NotificationsResponseData
import com.example.swiftloan.data.model.PayEmiRequest
import com.example.swiftloan.data.model.PayEmiResponseData
import com.example.swiftloan.data.model.PaymentHistoryResponseData
import com.example.swiftloan.data.model.PaymentRecordDto
import com.example.swiftloan.data.model.PendingPaymentSubmission
import com.example.swiftloan.data.model.ProductsResponseData
import com.example.swiftloan.data.model.RegisterRequest
import com.example.swiftloan.data.model.RepaymentScheduleData
import com.example.swiftloan.data.model.RequestBranchChangeRequest
import com.example.swiftloan.data.model.TicketDto
import com.example.swiftloan.data.model.TicketsResponseData
import com.example.swiftloan.data.model.hasStatusWord
import com.example.swiftloan.data.session.SessionManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import retrofit2.Response
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class LoanRepository(context: Context) {
    private val api = ApiClient.getService(context)
    /**
     * Public so callers can read the same session state that login, register, assignBranch and the
     * pending-payment helpers write to.
     */
    val sessionManager = SessionManager.getInstance(context)
    private val gson = Gson()

    /**
     * Turns one Retrofit call into Success or Error. A 2xx reply with success=true gives Success
     * with the data, or with Unit cast to T when data is null. Any other reply gives Error with
     * the server message and HTTP code. Exceptions are turned into Errors, except cancellation,
     * which is rethrown.
     */
    private suspend fun <T> safeApiCall(apiCall: suspend () -> Response<ApiResponse<T>>): Resource<T> {
        return try {
            val response = apiCall()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                if (body.success && body.data != null) {
                    Resource.Success(body.data)
                } else if (body.success) {
                    @Suppress("UNCHECKED_CAST")
                    Resource.Success(Unit as T)
                } else {
                    // A 2xx reply whose body says success=false still counts as an error, and the
                    // HTTP status is kept, typically 200.
                    Resource.Error(body.message ?: "Operation failed. Please try again.", response.code())
                }
            } else {
                // The error body can only be read once, so it is read into a string before
                // parsing. Gson returns null for a null string, which leads to the "Request failed
                // (code)" text, for example "Request failed (500)".
                val errorBodyStr = response.errorBody()?.string()
                val errorMessage = try {
                    val typeToken = object : TypeToken<ApiResponse<Any>>() {}.type
                    val errorParsed: ApiResponse<Any>? = gson.fromJson(errorBodyStr, typeToken)
                    errorParsed?.message ?: "Request failed (${response.code()})"
                } catch (_: Exception) {
                    // Reached only when the error body is not valid JSON for ApiResponse. It falls
                    // back to the HTTP reason phrase, or to "HTTP 404" style text when that phrase
                    // is blank.
                    val msgBody = response.message()
                    "Error: ${if (msgBody.isNullOrBlank()) "HTTP ${response.code()}" else msgBody}"
                }
                Resource.Error(errorMessage, response.code())
            }
        } catch (e: UnknownHostException) {
            // Offline / no network
            Resource.Error("Network unavailable. Please check your internet connection.")
        } catch (e: SocketTimeoutException) {
            // Connection timeout
            Resource.Error("Connection timed out. Please check your internet and try again.")
        } catch (e: IOException) {
            // UnknownHostException and SocketTimeoutException are subclasses of IOException. They
            // must be caught above this line, or they would get this generic message instead of
            // their own.
            Resource.Error("Network error: ${e.localizedMessage ?: "Unable to connect to server"}")
        } catch (e: CancellationException) {
            // A cancelled caller stops here rather than going on with an error result.
            throw e
        } catch (e: Exception) {
            // CancellationException is itself an Exception, so its catch must stay above this one.
            // If the order were swapped, cancelled coroutines would come back as an ordinary
            // error.
            Resource.Error("An unexpected error occurred: ${e.localizedMessage ?: "Unknown error"}")
        }
    }

    // --- Auth APIs ---
    suspend fun checkMobile(mobileNumber: String): Resource<CheckMobileData> {
        return safeApiCall { api.checkMobile(mobileNumber) }
    }

    suspend fun register(request: RegisterRequest): Resource<AuthResponseData> {
        // After success, the token is saved only when non-null and the customer only when present.
        // First login counts as done unless the server still asks for branch selection.
        val result = safeApiCall { api.register(request) }
        if (result is Resource.Success) {
            val token = result.data.authToken
            if (token != null) sessionManager.saveAuthToken(token)
            result.data.customer?.let { sessionManager.saveCustomer(it) }
            sessionManager.setFirstLoginDone(!result.data.branchSelectionRequired)
        }
        return result
    }

    suspend fun login(mobileNumber: String, password: String): Resource<AuthResponseData> {
        // Uses the same session bookkeeping as register, so a user who still needs a branch is
        // left with first login not done.
        val result = safeApiCall { api.login(LoginRequest(mobileNumber, password)) }
        if (result is Resource.Success) {
            val token = result.data.authToken
            if (token != null) sessionManager.saveAuthToken(token)
            result.data.customer?.let { sessionManager.saveCustomer(it) }
            sessionManager.setFirstLoginDone(!result.data.branchSelectionRequired)
        }
        return result
    }

    suspend fun logout(): Resource<Any> {
        val result = safeApiCall { api.logout() }
        // The session is cleared whatever the server answers, so the user is logged out locally
        // even when the network call fails.
        sessionManager.clearSession()
        return result
    }

    suspend fun getProfile(): Resource<CustomerDto> {
        val result = safeApiCall { api.getProfile() }
        if (result is Resource.Success) {
            // Refreshes the cached customer, which getTickets and createTicket read for
            // customerId.
            sessionManager.saveCustomer(result.data)
        }
        return result
    }

    // --- Branch APIs ---
    suspend fun getBranches(pinCode: String? = null, district: String? = null, state: String? = null): Resource<BranchHierarchyData> {
        return safeApiCall { api.getBranches(pinCode, district, state) }
    }

    suspend fun getAllBranches(): Resource<BranchHierarchyData> {
        return safeApiCall { api.getAllBranches(1) }
    }

    suspend fun getAssignedBranch(): Resource<BranchDto> {
        return safeApiCall { api.getAssignedBranch() }
    }

    suspend fun assignBranch(branchCode: String): Resource<Any> {
        // A successful assignment is what marks first login done for users whose login or
        // registration required branch selection.
        val result = safeApiCall { api.assignBranch(AssignBranchRequest(branchCode)) }
        if (result is Resource.Success) {
            sessionManager.setFirstLoginDone(true)
        }
        return result
    }

    suspend fun getBranchChangeHistory(): Resource<BranchChangeHistoryData> {
        return safeApiCall { api.getBranchChangeHistory() }
    }

    suspend fun requestBranchChange(pincode: String, reason: String, requestedBranchCode: String? = null): Resource<BranchChangeResponseData> {
        return safeApiCall { api.requestBranchChange(RequestBranchChangeRequest(pincode, reason, requestedBranchCode)) }
    }

    // --- Home APIs ---
    suspend fun getHomeDashboard(): Resource<HomeDashboardData> {
        return safeApiCall { api.getHomeDashboard() }
    }

    // --- Loan Product APIs ---
    suspend fun getCategories(): Resource<CategoriesResponseData> {
        return safeApiCall { api.getCategories() }
    }

    suspend fun getProducts(categoryId: Int? = null, productId: Int? = null): Resource<ProductsResponseData> {
        return safeApiCall { api.getProducts(categoryId, productId) }
    }

    suspend fun getBanners(): Resource<BannersResponseData> {
        return safeApiCall { api.getBanners() }
    }

    // --- Loan Application APIs ---
    suspend fun applyLoan(request: LoanApplicationRequest): Resource<LoanApplicationResponseData> {
        return safeApiCall { api.applyLoan(request) }
    }

    suspend fun getApplicationStatus(applicationNo: String? = null): Resource<ApplicationStatusResponseData> {
        return safeApiCall { api.getApplicationStatus(applicationNo) }
    }

    suspend fun getApplicationHistory(): Resource<ApplicationHistoryResponseData> {
        return safeApiCall { api.getApplicationHistory() }
    }

    // --- Active/Closed Loans APIs ---
    suspend fun getActiveLoans(): Resource<ActiveLoansResponseData> {
        return safeApiCall { api.getActiveLoans() }
    }

    suspend fun getClosedLoans(): Resource<ClosedLoansResponseData> {
        return safeApiCall { api.getClosedLoans() }
    }

    suspend fun getLoanDetails(loanNo: String): Resource<ActiveLoanDto> {
        // Trimmed once so the API path and every fallback comparison use the same value.
        val cleanLoanNo = loanNo.trim()
        // 1. Direct lookup
        val loanRes = safeApiCall { api.getLoanDetails(cleanLoanNo) }
        
        if (loanRes is Resource.Success) {
            val activeDto = loanRes.data.toActiveLoanDto(cleanLoanNo)
            // A direct result counts as usable only with a non-blank display number and an
            // approved amount above zero. Otherwise the list searches below run.
            if (activeDto.displayLoanNo.isNotBlank() && activeDto.approvedAmountDouble > 0) {
                return Resource.Success(activeDto)
            }
        }

        // Fall back when the direct lookup fails or returns incomplete data

        // 2. Fallback: Search active loans
        val activeRes = getActiveLoans()
        if (activeRes is Resource.Success) {
            // Each loan is compared on both displayLoanNo and loanNo, using the loose matching in
            // matchesLoanNo.
            val matched = activeRes.data.activeLoans.find { it.displayLoanNo.matchesLoanNo(cleanLoanNo) || it.loanNo.matchesLoanNo(cleanLoanNo) }
            if (matched != null) return Resource.Success(matched)
        }

        // 3. Fallback: Search closed loans
        val closedRes = getClosedLoans()
        if (closedRes is Resource.Success) {
            val matchedClosed = closedRes.data.closedLoans.find { it.displayLoanNo.matchesLoanNo(cleanLoanNo) || it.loanNo.matchesLoanNo(cleanLoanNo) }
            // A closed loan is converted so callers always get the ActiveLoanDto shape.
            if (matchedClosed != null) return Resource.Success(matchedClosed.toActiveLoanDto(cleanLoanNo))
        }

        // 4. Final return of original result
        return if (loanRes is Resource.Success) {
            // Neither list matched, so the incomplete direct result is still returned when there
            // was one. Otherwise the original error is returned.
            Resource.Success(loanRes.data.toActiveLoanDto(cleanLoanNo))
        } else {
            (loanRes as? Resource.Error) ?: Resource.Error("Loan details not found for $cleanLoanNo")
        }
    }

    /**
     * First strips a leading "#" and compares ignoring case. If that fails, it compares only the
     * digits. For example "#LN-0042" against "ln0042": the text differs, but both reduce to
     * "0042", so they match. Two numbers with no digits never match through the digit path.
     */
    private fun String.matchesLoanNo(target: String): Boolean {
        val candidate = trim().removePrefix("#").trim()
        val wanted = target.trim().removePrefix("#").trim()
        if (wanted.equals(candidate, ignoreCase = true)) return true
        
        // Numeric match: compare only the digits contained in both numbers
        val wantedDigits = wanted.filter { it.isDigit() }
        val candidateDigits = candidate.filter { it.isDigit() }
        return wantedDigits.isNotEmpty() && wantedDigits == candidateDigits
    }

    suspend fun closeLoan(loanNo: String): Resource<Any> {
        return safeApiCall { api.closeLoan(CloseLoanRequest(loanNo)) }
    }

    // --- Repayment & EMI APIs ---
    suspend fun getRepaymentSchedule(loanNo: String? = null): Resource<RepaymentScheduleData> {
        // Pending submissions are merged in only when a loanNo is given. A call without one
        // returns the server data unchanged.
        val result = safeApiCall { api.getRepaymentSchedule(loanNo) }
        if (result is Resource.Success) {
            if (loanNo != null) {
                // Read once before the mapping so every installment and nextDue are checked
                // against the same snapshot.
                val allPending = getAllPendingPayments(sessionManager, loanNo)
                
                val updatedEmis = result.data.emis.map { emi ->
                    val effectiveLoanNo = if (emi.loanNo.isBlank()) loanNo else emi.loanNo
                    if (!emi.isPaid && !emi.isRejected) {
                        // Only unpaid, unrejected installments take a pending overlay. Matching is
                        // by installment number or installment id.
                        val pending = allPending.find { it.isPendingFor(emi.installmentNumber, emi.installmentId) }
                        if (pending != null) {
                            emi.withPending(pending)
                        } else {
                            emi
                        }
                    } else {
                        // Installment is paid or rejected: clean up from pending storage.
                        removePendingPayment(
                            sessionManager = sessionManager,
                            loanNo = effectiveLoanNo,
                            installmentNumber = emi.installmentNumber,
                            installmentId = emi.installmentId
                        )
                        emi
                    }
                }
                
                // nextDue goes through the same overlay-or-cleanup rule as each entry in emis.
                val updatedNextDue = result.data.nextDue?.let { nextDue ->
                    val effectiveLoanNo = if (nextDue.loanNo.isBlank()) loanNo else nextDue.loanNo
                    if (!nextDue.isPaid && !nextDue.isRejected) {
                        val pending = allPending.find { it.isPendingFor(nextDue.installmentNumber, nextDue.installmentId) }
                        if (pending != null) nextDue.withPending(pending) else nextDue
                    } else {
                        // Installment is paid or rejected: clean up from pending storage.
                        removePendingPayment(
                            sessionManager = sessionManager,
                            loanNo = effectiveLoanNo,
                            installmentNumber = nextDue.installmentNumber,
                            installmentId = nextDue.installmentId
                        )
                        nextDue
                    }
                }
                
                return Resource.Success(result.data.copy(nextDue = updatedNextDue, emis = updatedEmis))
            }
        }
        return result
    }

    /**
     * Makes the installment look submitted and awaiting verification, using the locally stored
     * details. Locale.US keeps a dot separator, so 1500.5 becomes "1500.50" on any device.
     */
    private fun EmiItemDto.withPending(pending: PendingPaymentSubmission): EmiItemDto {
        return copy(
            paymentStatus = "Payment Pending",
            verificationStatus = "Pending Verification",
            transactionNo = pending.transactionReference,
            paymentDate = pending.submissionDate,
            paymentMode = pending.paymentMethod,
            paidAmount = String.format(Locale.US, "%.2f", pending.amount)
        )
    }

    /**
     * A null number or id on the stored submission never matches, so a record holding only an id
     * matches through the id alone.
     */
    private fun PendingPaymentSubmission.isPendingFor(installmentNumber: Int, installmentId: Int): Boolean {
        return (this.installmentNumber != null && this.installmentNumber == installmentNumber) ||
               (this.installmentId != null && this.installmentId == installmentId)
    }

    /**
     * A submission the server accepts is stored as pending. It stays until a later schedule or
     * history load sees the installment resolved.
     */
    suspend fun payEmi(request: PayEmiRequest): Resource<PayEmiResponseData> {
        val result = safeApiCall { api.payEmi(request) }
        if (result !is Resource.Success) return result

        // Save to local persistent storage as soon as the server accepts it
        val dateLabel = request.paymentDate ?: SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val pending = PendingPaymentSubmission(
            loanNo = request.loanNo,
            installmentId = request.installmentId,
            installmentNumber = request.installmentNumber,
            amount = request.amount,
            transactionReference = request.transactionReference,
            paymentMethod = request.paymentMethod,
            submissionDate = dateLabel
        )
        // Written to both the in-memory map and SessionManager, so later schedule and history
        // loads in this process, or after a restart, still show the payment as pending.
        registerPendingPayment(sessionManager, pending)
        
        return result
    }

    suspend fun getPaymentHistory(loanNo: String? = null): Resource<PaymentHistoryResponseData> {
        val result = safeApiCall { api.getPaymentHistory(loanNo) }
        if (result is Resource.Success) {
            val remotePayments = result.data.payments.toMutableList()
            
            // With a loanNo, memory and persisted records are combined. Without one, only the
            // persisted list is used, because the in-memory map is read only per loan.
            val allPending = if (loanNo != null) {
                getAllPendingPayments(sessionManager, loanNo)
            } else {
                sessionManager.getPendingPayments()
            }
            
            // 1. Clean up persistent storage for anything that is now verified/rejected/success in server history
            for (remote in remotePayments) {
                val verStatus = remote.verificationStatus ?: ""
                val paymentSts = remote.paymentStatus ?: ""
                // A record counts as resolved if its verification status has the word Approve or
                // contains Reject, or its payment status has Success or Paid. Missing statuses are
                // treated as empty strings and so never resolve.
                val isResolved = verStatus.hasStatusWord("Approve") ||
                                 verStatus.contains("Reject", ignoreCase = true) ||
                                 paymentSts.hasStatusWord("Success") ||
                                 paymentSts.hasStatusWord("Paid")
                                 
                if (isResolved) {
                    val remoteLoanNo = remote.loanNo
                    // A remote record with no loanNo cannot be tied to a stored entry, so it
                    // triggers no cleanup.
                    if (remoteLoanNo != null) {
                        removePendingPayment(
                            sessionManager = sessionManager,
                            loanNo = remoteLoanNo,
                            installmentNumber = remote.installmentNumber,
                            installmentId = remote.installmentId
                        )
                    }
                }
            }
            
            // 2. Update pending list and inject persistent pending records into list
            val remainingPending = if (loanNo != null) {
                // Read again after the cleanup loop, so entries removed above are left out.
                getAllPendingPayments(sessionManager, loanNo)
            } else {
                sessionManager.getPendingPayments()
            }

            // A pending entry is dropped when any remote record for the same loan shares its
            // installment number or its transaction number. That prevents one payment from
            // appearing twice while it is still unresolved on the server.
            val trulyPendingList = remainingPending.filter { pending ->
                remotePayments.none { remote ->
                    remote.loanNo.equals(pending.loanNo, ignoreCase = true) &&
                    ((pending.installmentNumber != null && remote.installmentNumber == pending.installmentNumber) ||
                     (remote.transactionNo.equals(pending.transactionReference, ignoreCase = true)))
                }
            }

            // Local pending rows come first, followed by the server records in their original
            // order.
            val resultData = ArrayList<PaymentRecordDto>()
            for (pending in trulyPendingList) {
                resultData.add(PaymentRecordDto(
                    paymentId = null,
                    loanNo = pending.loanNo,
                    installmentId = pending.installmentId,
                    installmentNumber = pending.installmentNumber,
                    amount = String.format(Locale.US, "%.2f", pending.amount),
                    paymentMethod = pending.paymentMethod,
                    transactionNo = pending.transactionReference,
                    paymentDate = pending.submissionDate,
                    paymentStatus = "Payment Pending",
                    verificationStatus = "Pending Verification"
                ))
            }
            resultData.addAll(remotePayments)
            
            return Resource.Success(PaymentHistoryResponseData(resultData))
        }
        return result
    }

    // --- Notifications API ---
    suspend fun getNotifications(): Resource<NotificationsResponseData> {
        return safeApiCall { api.getNotifications() }
    }

    suspend fun markNotificationsRead(): Resource<Any> {
        return safeApiCall { api.markNotificationsRead() }
    }

    // --- Support Tickets APIs ---
    suspend fun getTickets(): Resource<TicketsResponseData> {
        // customerId is null when no customer has been cached yet, for example before getProfile
        // or login has saved one.
        val customerId = sessionManager.getCustomer()?.customerId
        return safeApiCall { api.getTickets(customerId) }
    }

    suspend fun createTicket(subject: String, message: String, category: String = "General Inquiry"): Resource<TicketDto> {
        val customerId = sessionManager.getCustomer()?.customerId
        return safeApiCall { api.createTicket(CreateTicketRequest(customerId, subject, message, category)) }
    }

    companion object {
        /**
         * Shared by every LoanRepository instance in the process and lost when the process ends.
         * That is why each entry is mirrored in SessionManager. Keys are loanNo_installment.
         */
        private val pendingSubmissions = ConcurrentHashMap<String, PendingPaymentSubmission>()

        fun registerPendingPayment(sessionManager: SessionManager, submission: PendingPaymentSubmission) {
            // The key uses installmentNumber, then installmentId, then "0". Loan L1 with
            // installment 3 becomes "L1_3". With only id 17 it becomes "L1_17". Entries for the
            // same loan with neither value overwrite each other under "L1_0".
            val instKey = submission.installmentNumber ?: submission.installmentId ?: "0"
            pendingSubmissions["${submission.loanNo}_$instKey"] = submission
            sessionManager.addPendingPayment(submission)
        }

        fun removePendingPayment(sessionManager: SessionManager, loanNo: String, installmentNumber: Int? = null, installmentId: Int? = null) {
            // Both candidate keys are removed because registration may have keyed the entry by
            // number or by id. When a value is null, the "0" key is removed instead.
            pendingSubmissions.remove("${loanNo}_${installmentNumber ?: "0"}")
            pendingSubmissions.remove("${loanNo}_${installmentId ?: "0"}")
            sessionManager.removePendingPayment(loanNo, installmentNumber, installmentId)
        }

        fun getPendingPayment(sessionManager: SessionManager, loanNo: String, installmentNumber: Int? = null, installmentId: Int? = null): PendingPaymentSubmission? {
            // The in-memory map is checked first, using case-sensitive keys. The persisted list is
            // searched only after that, matching loanNo ignoring case.
            return pendingSubmissions["${loanNo}_${installmentNumber ?: "0"}"]
                ?: pendingSubmissions["${loanNo}_${installmentId ?: "0"}"]
                ?: sessionManager.getPendingPayments().find { p ->
                    p.loanNo.equals(loanNo, ignoreCase = true) && 
                    ((installmentNumber != null && p.installmentNumber == installmentNumber) ||
                     (installmentId != null && p.installmentId == installmentId))
                }
        }

        fun getAllPendingPayments(sessionManager: SessionManager? = null, loanNo: String): List<PendingPaymentSubmission> {
            // Combine in-memory submissions with the records persisted in SessionManager
            val persistent = sessionManager?.getPendingPayments()?.filter { it.loanNo.equals(loanNo, ignoreCase = true) } ?: emptyList()
            val memory = pendingSubmissions.values.filter { it.loanNo.equals(loanNo, ignoreCase = true) }
            
            // Memory entries are placed first, so when both stores hold the same loan, number and
            // id, distinctBy keeps the in-memory copy.
            return (memory + persistent).distinctBy { "${it.loanNo}_${it.installmentNumber}_${it.installmentId}" }
        }

        fun isLoanPendingPayment(sessionManager: SessionManager, loanNo: String): Boolean {
            // True when either store holds any entry for this loan, whatever the installment.
            return getAllPendingPayments(sessionManager, loanNo).isNotEmpty()
        }
    }
}
