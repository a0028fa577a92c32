/*
 * Backs a support screen by holding tab choice, notifications, tickets and branch data in
 * StateFlows the UI observes, filled by coroutines in viewModelScope that call LoanRepository.
 * Each load function overwrites its flow with what the repository returns. The nullable flows for
 * ticket creation, branch change and location search use null to mean idle. Notification,
 * assigned-branch and history loaders only act on success, so a failed call leaves the old values
 * in place. A successful ticket creation or branch change starts follow-up reloads, and
 * resetStates returns the one-shot flows to idle.
 */
package com.example.swiftloan.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.swiftloan.data.model.BranchChangeRequestItemDto
import com.example.swiftloan.data.model.BranchDto
import com.example.swiftloan.data.model.CustomerDto
import com.example.swiftloan.data.model.NotificationDto
import com.example.swiftloan.data.model.TicketDto
import com.example.swiftloan.data.model.BranchChangeResponseData
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource
import com.example.swiftloan.data.session.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SupportViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = LoanRepository(application)
    /**
     * Taken from the repository rather than built separately, so customer lookups read the same
     * session object the repository uses.
     */
    private val sessionManager: SessionManager = repository.sessionManager

    // Tab selection
    private val _selectedTab = MutableStateFlow(0)
    /**
     * Any integer is stored as given; no range check is made against the number of tabs.
     */
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()

    // Notifications
    private val _notifications = MutableStateFlow<List<NotificationDto>>(emptyList())
    val notifications: StateFlow<List<NotificationDto>> = _notifications.asStateFlow()

    /**
     * Set from the server's count in loadNotifications, not derived from the list, and zeroed
     * locally by markNotificationsRead.
     */
    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    // Tickets
    private val _tickets = MutableStateFlow<Resource<List<TicketDto>>>(Resource.Loading)
    /**
     * Starts as Loading, so the UI shows progress before loadTickets has ever run.
     */
    val tickets: StateFlow<Resource<List<TicketDto>>> = _tickets.asStateFlow()

    /**
     * Null means no creation has been attempted since construction or the last resetStates.
     */
    private val _createTicketState = MutableStateFlow<Resource<TicketDto>?>(null)
    val createTicketState: StateFlow<Resource<TicketDto>?> = _createTicketState.asStateFlow()

    // Branch change
    private val _branchChangeState = MutableStateFlow<Resource<BranchChangeResponseData>?>(null)
    val branchChangeState: StateFlow<Resource<BranchChangeResponseData>?> = _branchChangeState.asStateFlow()

    private val _allBranches = MutableStateFlow<Resource<List<BranchDto>>>(Resource.Loading)
    val allBranches: StateFlow<Resource<List<BranchDto>>> = _allBranches.asStateFlow()

    private val _branchesForPincode = MutableStateFlow<Resource<List<BranchDto>>?>(null)
    /**
     * Despite the name, also holds results of state and district searches from
     * loadBranchesByLocation.
     */
    val branchesForPincode: StateFlow<Resource<List<BranchDto>>?> = _branchesForPincode.asStateFlow()

    private val _branchChangeHistory = MutableStateFlow<List<BranchChangeRequestItemDto>>(emptyList())
    val branchChangeHistory: StateFlow<List<BranchChangeRequestItemDto>> = _branchChangeHistory.asStateFlow()

    fun selectTab(tabIndex: Int) {
        _selectedTab.value = tabIndex
    }

    fun getCurrentCustomer(): CustomerDto? = sessionManager.getCustomer()

    private val _assignedBranch = MutableStateFlow<BranchDto?>(null)
    val assignedBranch: StateFlow<BranchDto?> = _assignedBranch.asStateFlow()

    /**
     * Only a Success result updates the flow; on error the previous branch, or null, remains.
     */
    fun loadAssignedBranch() {
        viewModelScope.launch {
            (repository.getAssignedBranch() as? Resource.Success)?.let { _assignedBranch.value = it.data }
        }
    }

    // Load notifications
    fun loadNotifications() {
        viewModelScope.launch {
            // Any result other than Success is ignored, keeping the previous list and unread
            // count.
            when (val result = repository.getNotifications()) {
                is Resource.Success -> {
                    _notifications.value = result.data.notifications
                    _unreadCount.value = result.data.unreadCount
                }
                else -> {}
            }
        }
    }

    // Mark all notifications as read
    fun markNotificationsRead() {
        viewModelScope.launch {
            // The repository result is not inspected; the local updates below happen after the
            // call returns, whatever its outcome.
            repository.markNotificationsRead()
            _unreadCount.value = 0
            // Copies each item with isRead = 1 so the list shows as read without fetching it
            // again.
            _notifications.value = _notifications.value.map { it.copy(isRead = 1) }
        }
    }

    // Load tickets
    fun loadTickets() {
        viewModelScope.launch {
            // Set before the request so a refresh shows progress; if the repository itself returns
            // Loading, the state simply stays Loading.
            _tickets.value = Resource.Loading
            when (val result = repository.getTickets()) {
                is Resource.Success -> {
                    _tickets.value = Resource.Success(result.data.tickets)
                }
                is Resource.Error -> {
                    _tickets.value = Resource.Error(result.message)
                }
                else -> {}
            }
        }
    }

    // Create ticket
    fun createTicket(subject: String, message: String, category: String = "General Inquiry") {
        viewModelScope.launch {
            _createTicketState.value = Resource.Loading
            // Stores the repository result unchanged, so an Error reaches the UI with its message.
            _createTicketState.value = repository.createTicket(subject, message, category)
            if (_createTicketState.value is Resource.Success) {
                // loadTickets launches its own coroutine, so this returns without waiting for the
                // refreshed list.
                loadTickets() // Refresh ticket list
            }
        }
    }

    // Load all branches
    fun loadAllBranches() {
        viewModelScope.launch {
            _allBranches.value = Resource.Loading
            when (val result = repository.getAllBranches()) {
                is Resource.Success -> {
                    _allBranches.value = Resource.Success(result.data.branches)
                }
                is Resource.Error -> {
                    _allBranches.value = Resource.Error(result.message)
                }
                else -> {}
            }
        }
    }

    // Load branches for a pincode
    fun loadBranchesForPincode(pincode: String) {
        // State and district stay null, so only the pincode filter can reach the repository.
        loadBranchesByLocation(pinCode = pincode)
    }

    // Load branches by optional state, district and pincode; blank values are ignored
    fun loadBranchesByLocation(
        state: String? = null,
        district: String? = null,
        pinCode: String? = null
    ) {
        viewModelScope.launch {
            _branchesForPincode.value = Resource.Loading
            // takeIf turns blank input into null, so state "", district null and pinCode "560001"
            // send only the pincode filter.
            when (val result = repository.getBranches(
                pinCode = pinCode?.takeIf { it.isNotBlank() },
                district = district?.takeIf { it.isNotBlank() },
                state = state?.takeIf { it.isNotBlank() }
            )) {
                is Resource.Success -> {
                    _branchesForPincode.value = Resource.Success(result.data.branches)
                }
                is Resource.Error -> {
                    _branchesForPincode.value = Resource.Error(result.message)
                }
                else -> {}
            }
        }
    }

    fun clearBranchesForPincode() {
        // Returns the search results to idle, letting the UI hide any list or error.
        _branchesForPincode.value = null
    }

    // Load branch change history
    fun loadBranchChangeHistory() {
        viewModelScope.launch {
            when (val result = repository.getBranchChangeHistory()) {
                is Resource.Success -> {
                    // Errors are ignored here, leaving the earlier history visible.
                    _branchChangeHistory.value = result.data.requests
                }
                else -> {}
            }
        }
    }

    // Request branch change
    fun requestBranchChange(pincode: String, reason: String, requestedBranchCode: String? = null) {
        viewModelScope.launch {
            _branchChangeState.value = Resource.Loading
            // requestedBranchCode is passed through as given, including null when no specific
            // branch was chosen.
            _branchChangeState.value = repository.requestBranchChange(pincode, reason, requestedBranchCode)

            // Refresh history and profile on success
            if (_branchChangeState.value is Resource.Success) {
                loadBranchChangeHistory()
                // The returned profile is not used in this class.
                repository.getProfile()
            }
        }
    }

    // Reset states
    fun resetStates() {
        // Tickets, all branches, notifications and history are left untouched; only the one-shot
        // and search states go back to idle.
        _createTicketState.value = null
        _branchChangeState.value = null
        _branchesForPincode.value = null
    }
}
