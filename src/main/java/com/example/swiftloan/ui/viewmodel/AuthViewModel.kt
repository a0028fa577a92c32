/*
 * Drives the sign-in flow: checking a mobile number, logging in or registering, choosing a branch,
 * and logging out. Each action launches a coroutine in viewModelScope that sets its own StateFlow
 * to Loading and then to the repository's Resource result. The UI therefore observes one nullable
 * state per action, where null means idle. Login and registration fill availableBranches only when
 * the response requires branch selection and also lists branches, and a successful assignBranch
 * empties it again. Session queries are answered synchronously by the repository's session
 * manager.
 */
package com.example.swiftloan.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.swiftloan.data.model.AuthResponseData
import com.example.swiftloan.data.model.BranchDto
import com.example.swiftloan.data.model.CheckMobileData
import com.example.swiftloan.data.model.RegisterRequest
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = LoanRepository(application)

    /**
     * The same session manager instance the repository holds, so these reads reflect what the
     * repository's login and logout calls stored.
     */
    private val sessionManager = repository.sessionManager

    // Auth UI state
    private val _loginState = MutableStateFlow<Resource<AuthResponseData>?>(null)
    val loginState: StateFlow<Resource<AuthResponseData>?> = _loginState.asStateFlow()

    private val _registerState = MutableStateFlow<Resource<AuthResponseData>?>(null)
    val registerState: StateFlow<Resource<AuthResponseData>?> = _registerState.asStateFlow()

    private val _mobileCheckState = MutableStateFlow<Resource<CheckMobileData>?>(null)
    val mobileCheckState: StateFlow<Resource<CheckMobileData>?> = _mobileCheckState.asStateFlow()

    /**
     * An empty list means no branch choice is pending; resetStates does not touch it.
     */
    private val _availableBranches = MutableStateFlow<List<BranchDto>>(emptyList())
    val availableBranches: StateFlow<List<BranchDto>> = _availableBranches.asStateFlow()

    private val _branchAssignState = MutableStateFlow<Resource<Any>?>(null)
    val branchAssignState: StateFlow<Resource<Any>?> = _branchAssignState.asStateFlow()

    fun isLoggedIn(): Boolean {
        return sessionManager.isLoggedIn()
    }

    fun isFirstLoginDone(): Boolean {
        return sessionManager.isFirstLoginDone()
    }

    fun getCurrentCustomer() = sessionManager.getCustomer()

    fun checkMobile(mobile: String) {
        viewModelScope.launch {
            _mobileCheckState.value = Resource.Loading
            val result = repository.checkMobile(mobile)
            _mobileCheckState.value = result
        }
    }

    fun login(mobile: String, password: String) {
        viewModelScope.launch {
            _loginState.value = Resource.Loading
            val result = repository.login(mobile, password)
            _loginState.value = result
            // If selection is required but the list is empty, availableBranches keeps whatever it
            // held before.
            if (result is Resource.Success && result.data.branchSelectionRequired && result.data.availableBranches.isNotEmpty()) {
                _availableBranches.value = result.data.availableBranches
            }
        }
    }

    fun register(request: RegisterRequest) {
        viewModelScope.launch {
            _registerState.value = Resource.Loading
            val result = repository.register(request)
            _registerState.value = result
            if (result is Resource.Success && result.data.branchSelectionRequired && result.data.availableBranches.isNotEmpty()) {
                _availableBranches.value = result.data.availableBranches
            }
        }
    }

    /**
     * On failure the branch list is kept, so the same choices can be offered again.
     */
    fun assignBranch(branchCode: String) {
        viewModelScope.launch {
            _branchAssignState.value = Resource.Loading
            val result = repository.assignBranch(branchCode)
            _branchAssignState.value = result
            if (result is Resource.Success) {
                _availableBranches.value = emptyList()
            }
        }
    }

    /**
     * Returns every action state to idle without clearing availableBranches or the session.
     */
    fun resetStates() {
        _loginState.value = null
        _registerState.value = null
        _mobileCheckState.value = null
        _branchAssignState.value = null
    }

    /**
     * onComplete runs only after repository.logout has returned and the states are cleared, inside
     * the same coroutine.
     */
    fun logout(onComplete: () -> Unit) {
        viewModelScope.launch {
            repository.logout()
            resetStates()
            onComplete()
        }
    }
}
