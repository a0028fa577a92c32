/*
 * Holds the home screen's state. One load fetches the dashboard, categories, banners and active
 * loans in parallel, then asks for the application status and stores the customer in the session.
 * For categories, banners and active loans, the dedicated endpoints take priority over the
 * matching lists inside the dashboard response. Each value is exposed as a read-only StateFlow.
 * The restriction helpers read the current flow values, so they reflect the last finished load
 * rather than one still running.
 */
package com.example.swiftloan.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.swiftloan.data.model.ActiveLoanDto
import com.example.swiftloan.data.model.ApplicationStatusResponseData
import com.example.swiftloan.data.model.BannerDto
import com.example.swiftloan.data.model.CustomerDto
import com.example.swiftloan.data.model.HomeDashboardData
import com.example.swiftloan.data.model.LoanCategoryDto
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.Locale

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LoanRepository(application)
    private val sessionManager = repository.sessionManager

    /**
     * Starts as Loading. At the end of every load it is replaced by the dashboard result, whether
     * that is a success or a failure.
     */
    private val _homeState = MutableStateFlow<Resource<HomeDashboardData>>(Resource.Loading)
    val homeState: StateFlow<Resource<HomeDashboardData>> = _homeState.asStateFlow()

    /**
     * Seeded with LoanApplicationViewModel's defaults, so the screen has categories before any
     * response arrives.
     */
    private val _categoriesState = MutableStateFlow<List<LoanCategoryDto>>(LoanApplicationViewModel.DEFAULT_CATEGORIES)
    val categoriesState: StateFlow<List<LoanCategoryDto>> = _categoriesState.asStateFlow()

    private val _bannersState = MutableStateFlow<List<BannerDto>>(emptyList())
    val bannersState: StateFlow<List<BannerDto>> = _bannersState.asStateFlow()

    private val _activeLoans = MutableStateFlow<List<ActiveLoanDto>>(emptyList())
    val activeLoans: StateFlow<List<ActiveLoanDto>> = _activeLoans.asStateFlow()

    private val _applicationStatus = MutableStateFlow<ApplicationStatusResponseData?>(null)
    val applicationStatus: StateFlow<ApplicationStatusResponseData?> = _applicationStatus.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    init {
        loadDashboard()
    }

    /**
     * On a user refresh only the refreshing flag is raised. On a silent load, Loading is shown
     * only if no dashboard has succeeded yet, so a reload after a success keeps the old content on
     * screen. Both paths clear the flag once the load finishes.
     */
    fun loadDashboard(isUserRefresh: Boolean = false) {
        viewModelScope.launch {
            if (isUserRefresh) {
                _isRefreshing.value = true
            } else {
                if (_homeState.value !is Resource.Success) {
                    _homeState.value = Resource.Loading
                }
            }
            
            // Parallel API fetching to build dynamic dashboard states
            val homeDeferred = async { repository.getHomeDashboard() }
            val categoriesDeferred = async { repository.getCategories() }
            val bannersDeferred = async { repository.getBanners() }
            val activeLoansDeferred = async { repository.getActiveLoans() }

            // The four requests are already running when these awaits start, so the total wait is
            // roughly the slowest call, not the sum of all four.
            val homeRes = homeDeferred.await()
            val categoriesRes = categoriesDeferred.await()
            val bannersRes = bannersDeferred.await()
            val activeLoansRes = activeLoansDeferred.await()

            // Update Categories state with secondary and primary APIs
            if (categoriesRes is Resource.Success && categoriesRes.data.categories.isNotEmpty()) {
                _categoriesState.value = categoriesRes.data.categories
            } else if (homeRes is Resource.Success && homeRes.data.categories.isNotEmpty()) {
                _categoriesState.value = homeRes.data.categories
            } else if (_categoriesState.value.isEmpty()) {
                _categoriesState.value = LoanApplicationViewModel.DEFAULT_CATEGORIES
            }

            // Update Banners state with secondary and primary APIs
            if (bannersRes is Resource.Success && bannersRes.data.banners.isNotEmpty()) {
                _bannersState.value = bannersRes.data.banners
            } else if (homeRes is Resource.Success && homeRes.data.banners.isNotEmpty()) {
                _bannersState.value = homeRes.data.banners
            }

            // Update Active Loans state with secondary and primary APIs
            if (activeLoansRes is Resource.Success) {
                _activeLoans.value = activeLoansRes.data.activeLoans
            } else if (homeRes is Resource.Success) {
                _activeLoans.value = homeRes.data.activeLoans
            }

            // Update application status from the latest application, or the default one if none is known
            val latestAppNo = (homeRes as? Resource.Success)?.data?.latestApplication?.applicationNo

            // With no application number, the status call is made with null. A response without an
            // application clears any status shown before; a failed call keeps it.
            if (latestAppNo.isNullOrBlank()) {
                // The status call is made only after the parallel requests finish, so it adds one
                // more sequential round trip to every load.
                val defaultStatusRes = repository.getApplicationStatus(null)
                if (defaultStatusRes is Resource.Success && defaultStatusRes.data.application != null) {
                    _applicationStatus.value = defaultStatusRes.data
                } else if (defaultStatusRes is Resource.Success) {
                    _applicationStatus.value = null
                }
            } else {
                val statusRes = repository.getApplicationStatus(latestAppNo)
                if (statusRes is Resource.Success) {
                    _applicationStatus.value = statusRes.data
                }
            }

            // Update customer and primary home state
            if (homeRes is Resource.Success && homeRes.data.customer != null) {
                // getCustomer reads from the session, so it returns the customer from the latest
                // successful dashboard, or whatever the session held before.
                sessionManager.saveCustomer(homeRes.data.customer)
            }

            // Set after the categories, banners, loans and status flows above are updated. A
            // failed dashboard result is published even when earlier data had succeeded.
            _homeState.value = homeRes
            _isRefreshing.value = false
        }
    }

    fun getCustomer(): CustomerDto? = sessionManager.getCustomer()

    /**
     * This is a plain property read rather than a flow, so callers must read it again after a load
     * to see changes.
     */
    val hasActiveLoan: Boolean
        get() = _activeLoans.value.isNotEmpty()

    fun getPrimaryActiveLoan(): ActiveLoanDto? {
        return _activeLoans.value.firstOrNull()
    }

    val hasActiveApplication: Boolean
        get() {
            val app = _applicationStatus.value?.application
            if (app != null) {
                // Example: " Loan Rejected " trims and lowercases to "loan rejected", which is
                // terminal, so the result is false. "Under Review" is not in the list, so it
                // counts as active. Matching uses the whole string, so any other wording is
                // treated as active.
                val statusValue = app.currentStatus.trim().lowercase(Locale.ROOT)
                val terminalStates = listOf(
                    "loan approved and closed",
                    "loan rejected",
                    "loan closed",
                    "rejected",
                    "closed",
                    "approved and closed"
                )
                return statusValue.isNotBlank() && !terminalStates.contains(statusValue)
            }
            return false
        }

    fun isApplicationRestricted(): Boolean {
        return hasActiveLoan || hasActiveApplication
    }

    /**
     * The loan check comes first, so a user with both an active loan and an open application sees
     * the loan message. The empty string pairs with isApplicationRestricted returning false.
     */
    fun getRestrictionMessage(): String {
        return when {
            hasActiveLoan -> "Already a loan is active. Please close the current loan before applying for a new one."
            hasActiveApplication -> "You already have an active loan application under process. A new loan application can be submitted after the current application is completed."
            else -> ""
        }
    }

    /**
     * Runs the same load, but shows the refreshing flag instead of Loading.
     */
    fun refresh() {
        loadDashboard(true)
    }
}
