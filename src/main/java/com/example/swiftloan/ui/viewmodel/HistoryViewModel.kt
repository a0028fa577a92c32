/*
 * Keeps one Resource state per history tab (applications, payments, closed loans) together with
 * the selected tab index and a refreshing flag, all exposed as read-only StateFlows. Construction
 * loads tab 0, and selectTab loads a tab only while its state is not Success. loadTab runs in
 * viewModelScope, awaits the repository and keeps only the list from the response. An Error
 * replaces a tab's state only when that tab holds no Success, so a failed reload leaves the
 * earlier list on screen.
 */
package com.example.swiftloan.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.swiftloan.data.model.ApplicationDetailDto
import com.example.swiftloan.data.model.ClosedLoanDto
import com.example.swiftloan.data.model.PaymentRecordDto
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built from the application here, so each HistoryViewModel owns its own repository instance.
     */
    private val repository = LoanRepository(application)

    // Tab index (0: Applications, 1: Payments, 2: Closed Loans)
    private val _selectedTab = MutableStateFlow(0)
    /**
     * selectTab stores any index; for one outside 0 to 2, such as 5, nothing is loaded and
     * loadTab's when matches no branch.
     */
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()

    // Applications History
    private val _applicationsState = MutableStateFlow<Resource<List<ApplicationDetailDto>>>(Resource.Loading)
    val applicationsState: StateFlow<Resource<List<ApplicationDetailDto>>> = _applicationsState.asStateFlow()

    // Payments History
    private val _paymentsState = MutableStateFlow<Resource<List<PaymentRecordDto>>>(Resource.Loading)
    val paymentsState: StateFlow<Resource<List<PaymentRecordDto>>> = _paymentsState.asStateFlow()

    // Closed Loans History
    private val _closedLoansState = MutableStateFlow<Resource<List<ClosedLoanDto>>>(Resource.Loading)
    val closedLoansState: StateFlow<Resource<List<ClosedLoanDto>>> = _closedLoansState.asStateFlow()

    // Refreshing state for user-initiated reloads
    private val _isRefreshing = MutableStateFlow(false)
    /**
     * Only a user refresh sets this, but every loadTab coroutine clears it when it finishes.
     */
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    init {
        // Automatically load applications tab during startup
        loadTab(0)
    }

    /**
     * Updates the index first, then decides from the tab's cached state whether a fetch is needed.
     */
    fun selectTab(tabIndex: Int) {
        _selectedTab.value = tabIndex
        // Fetch if not successfully loaded previously
        val needsLoad = when (tabIndex) {
            0 -> _applicationsState.value !is Resource.Success
            1 -> _paymentsState.value !is Resource.Success
            2 -> _closedLoansState.value !is Resource.Success
            else -> false
        }
        // Returning to a tab left in Error or Loading fetches again; one that already holds
        // Success is not refetched.
        if (needsLoad) {
            loadTab(tabIndex)
        }
    }

    /**
     * Each call starts its own coroutine, so calls for different tabs can run at the same time.
     */
    fun loadTab(tabIndex: Int, isUserRefresh: Boolean = false) {
        viewModelScope.launch {
            if (isUserRefresh) {
                _isRefreshing.value = true
            }

            when (tabIndex) {
                0 -> {
                    // Loading is set only on a non-refresh load of a tab without data; a refresh
                    // keeps the current state visible until the result arrives.
                    if (!isUserRefresh && _applicationsState.value !is Resource.Success) {
                        _applicationsState.value = Resource.Loading
                    }
                    // The response object is unwrapped below, so subscribers receive just the
                    // applications list.
                    val result = repository.getApplicationHistory()
                    if (result is Resource.Success) {
                        _applicationsState.value = Resource.Success(result.data.applications)
                    } else if (result is Resource.Error) {
                        // Example: with Success holding 3 applications, a failed refresh keeps
                        // those 3 and drops the error message.
                        if (_applicationsState.value !is Resource.Success) {
                            _applicationsState.value = Resource.Error(result.message)
                        }
                    }
                }
                1 -> {
                    if (!isUserRefresh && _paymentsState.value !is Resource.Success) {
                        _paymentsState.value = Resource.Loading
                    }
                    val result = repository.getPaymentHistory()
                    if (result is Resource.Success) {
                        _paymentsState.value = Resource.Success(result.data.payments)
                    } else if (result is Resource.Error) {
                        if (_paymentsState.value !is Resource.Success) {
                            _paymentsState.value = Resource.Error(result.message)
                        }
                    }
                }
                2 -> {
                    if (!isUserRefresh && _closedLoansState.value !is Resource.Success) {
                        _closedLoansState.value = Resource.Loading
                    }
                    val result = repository.getClosedLoans()
                    if (result is Resource.Success) {
                        _closedLoansState.value = Resource.Success(result.data.closedLoans)
                    } else if (result is Resource.Error) {
                        if (_closedLoansState.value !is Resource.Success) {
                            _closedLoansState.value = Resource.Error(result.message)
                        }
                    }
                }
            }

            // Runs after every branch, including an unknown index, so the flag never stays true
            // after a refresh completes.
            _isRefreshing.value = false
        }
    }

    fun refreshCurrentTab() {
        // Refreshes the selected tab without showing Loading and sets isRefreshing while it runs.
        loadTab(_selectedTab.value, isUserRefresh = true)
    }

    // Retry current tab explicitly
    fun retryCurrentTab() {
        // Not a refresh, so a tab without data goes back to Loading; a tab holding Success is
        // refetched silently.
        loadTab(_selectedTab.value, isUserRefresh = false)
    }
}
