/*
 * Declares the customer API as Retrofit suspend functions, each resolving a relative path against
 * the client's base URL and returning the raw Response around an ApiResponse envelope whose data
 * type varies per endpoint. Keeping Response lets callers read the HTTP status and error body
 * before unwrapping the envelope. The client built in ApiClient adds the Accept header and any
 * bearer token, so no method takes credentials. Several paths serve both GET and POST, which
 * Retrofit tells apart only by the annotation.
 */
package com.example.swiftloan.data.api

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
import com.example.swiftloan.data.model.HomeDashboardData
import com.example.swiftloan.data.model.LoanApplicationRequest
import com.example.swiftloan.data.model.LoanApplicationResponseData
import com.example.swiftloan.data.model.LoanDetailResponseDto
import com.example.swiftloan.data.model.LoginRequest
import com.example.swiftloan.data.model.NotificationsResponseData
import com.example.swiftloan.data.model.PayEmiRequest
import com.example.swiftloan.data.model.PayEmiResponseData
import com.example.swiftloan.data.model.PaymentHistoryResponseData
import com.example.swiftloan.data.model.ProductsResponseData
import com.example.swiftloan.data.model.RegisterRequest
import com.example.swiftloan.data.model.RepaymentScheduleData
import com.example.swiftloan.data.model.RequestBranchChangeRequest
import com.example.swiftloan.data.model.TicketDto
import com.example.swiftloan.data.model.TicketsResponseData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    @POST("login.php")
    suspend fun login(@Body request: LoginRequest): Response<ApiResponse<AuthResponseData>>

    @POST("register.php")
    suspend fun register(@Body request: RegisterRequest): Response<ApiResponse<AuthResponseData>>

    /**
     * Retrofit URL-encodes the value into the mobile_number query parameter.
     */
    @GET("check_mobile.php")
    suspend fun checkMobile(@Query("mobile_number") mobileNumber: String): Response<ApiResponse<CheckMobileData>>

    /**
     * Sends a POST with no body; typing data as Any lets Gson accept whatever the envelope
     * carries, mapping JSON objects to maps and arrays to lists.
     */
    @POST("logout.php")
    suspend fun logout(): Response<ApiResponse<Any>>

    @GET("profile.php")
    suspend fun getProfile(): Response<ApiResponse<CustomerDto>>

    @GET("home.php")
    suspend fun getHomeDashboard(): Response<ApiResponse<HomeDashboardData>>

    @GET("active_loans.php")
    suspend fun getActiveLoans(): Response<ApiResponse<ActiveLoansResponseData>>

    @GET("closed_loans.php")
    suspend fun getClosedLoans(): Response<ApiResponse<ClosedLoansResponseData>>

    @GET("emis.php")
    suspend fun getRepaymentSchedule(@Query("loan_no") loanNo: String? = null): Response<ApiResponse<RepaymentScheduleData>>

    @POST("pay_emi.php")
    suspend fun payEmi(@Body request: PayEmiRequest): Response<ApiResponse<PayEmiResponseData>>

    @GET("payment_history.php")
    suspend fun getPaymentHistory(@Query("loan_no") loanNo: String? = null): Response<ApiResponse<PaymentHistoryResponseData>>

    /**
     * Each filter is independent and null ones are left out, so passing only pinCode yields
     * branches.php?pin_code=... with nothing else.
     */
    @GET("branches.php")
    suspend fun getBranches(
        @Query("pin_code") pinCode: String? = null,
        @Query("district") district: String? = null,
        @Query("state") state: String? = null
    ): Response<ApiResponse<BranchHierarchyData>>

    /**
     * Shares branches.php with getBranches but sends all=1 unless another value is passed.
     */
    @GET("branches.php")
    suspend fun getAllBranches(@Query("all") all: Int = 1): Response<ApiResponse<BranchHierarchyData>>

    @GET("branch.php")
    suspend fun getAssignedBranch(): Response<ApiResponse<BranchDto>>

    /**
     * Same path as getAssignedBranch; only the HTTP method selects reading versus assigning the
     * branch.
     */
    @POST("branch.php")
    suspend fun assignBranch(@Body request: AssignBranchRequest): Response<ApiResponse<Any>>

    @GET("request_branch_change.php")
    suspend fun getBranchChangeHistory(): Response<ApiResponse<BranchChangeHistoryData>>

    /**
     * POST on the path whose GET returns the change history.
     */
    @POST("request_branch_change.php")
    suspend fun requestBranchChange(@Body request: RequestBranchChangeRequest): Response<ApiResponse<BranchChangeResponseData>>

    /**
     * When customerId is null the request has no query string.
     */
    @GET("tickets.php")
    suspend fun getTickets(@Query("customer_id") customerId: String? = null): Response<ApiResponse<TicketsResponseData>>

    @POST("tickets.php")
    suspend fun createTicket(@Body request: CreateTicketRequest): Response<ApiResponse<TicketDto>>

    /**
     * loanNo is non-null here, so loan_no is sent on every call.
     */
    @GET("loan_details.php")
    suspend fun getLoanDetails(@Query("loan_no") loanNo: String): Response<ApiResponse<LoanDetailResponseDto>>

    @POST("close_loan.php")
    suspend fun closeLoan(@Body request: CloseLoanRequest): Response<ApiResponse<Any>>

    /**
     * Either filter or both may be sent; categoryId 3 with productId null gives
     * products.php?category_id=3.
     */
    @GET("products.php")
    suspend fun getProducts(
        @Query("category_id") categoryId: Int? = null,
        @Query("product_id") productId: Int? = null
    ): Response<ApiResponse<ProductsResponseData>>

    @GET("categories.php")
    suspend fun getCategories(): Response<ApiResponse<CategoriesResponseData>>

    @POST("apply_loan.php")
    suspend fun applyLoan(@Body request: LoanApplicationRequest): Response<ApiResponse<LoanApplicationResponseData>>

    @GET("application_status.php")
    suspend fun getApplicationStatus(@Query("application_no") applicationNo: String? = null): Response<ApiResponse<ApplicationStatusResponseData>>

    @GET("application_history.php")
    suspend fun getApplicationHistory(): Response<ApiResponse<ApplicationHistoryResponseData>>

    @GET("banners.php")
    suspend fun getBanners(): Response<ApiResponse<BannersResponseData>>
    
    @GET("notifications.php")
    suspend fun getNotifications(): Response<ApiResponse<NotificationsResponseData>>

    /**
     * With no argument the default map is serialized to {"mark_all_read":true}; a caller can pass
     * another map to send different flags.
     */
    @POST("notifications.php")
    suspend fun markNotificationsRead(@Body body: Map<String, Boolean> = mapOf("mark_all_read" to true)): Response<ApiResponse<Any>>
}
