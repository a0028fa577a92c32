package com.example.swiftloan.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.swiftloan.data.model.ActiveLoanDto
import com.example.swiftloan.data.repository.LoanRepository
import com.example.swiftloan.data.repository.Resource

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Manages the active loans list state using a reactive StateFlow pattern.
 */
class ActiveLoansViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = LoanRepository(application)

    // StateFlow representing the states of active loans
    private val _loansState = MutableStateFlow<Resource<List<ActiveLoanDto>>>(Resource.Loading)
    val loansState: StateFlow<Resource<List<ActiveLoanDto>>> = _loansState.asStateFlow()

    // State for pull-to-refresh
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    init {
        loadLoans(isUserRefresh = false)
    }

    /**
     * Loads active loans from the repository.
     * @param isUserRefresh Whether this is triggered via pull-to-refresh.
     */
    fun loadLoans(isUserRefresh: Boolean = false) {
        // Each call starts a new coroutine, so overlapping calls can finish in any order, and the
        // last one to finish sets the state.
        viewModelScope.launch {
            // A pull-to-refresh shows the refresh indicator instead of replacing the visible list
            // with Loading.
            if (isUserRefresh) {
                _isRefreshing.value = true
            } else {
                // Only fall back to the loading state if no data has been loaded yet
                if (_loansState.value !is Resource.Success) {
                    _loansState.value = Resource.Loading
                }
            }

            val result = repository.getActiveLoans()
            if (result is Resource.Success) {
                _loansState.value = Resource.Success(result.data.activeLoans)
            } else if (result is Resource.Error) {
                // A failed reload keeps the loans already shown. The error state appears only when
                // nothing has loaded successfully yet.
                if (_loansState.value !is Resource.Success) {
                    _loansState.value = Resource.Error(result.message)
                }
            }
            
            // This is reset after every outcome, so the indicator never stays on after a failure.
            _isRefreshing.value = false
        }
    }

    /**
     * Refresh helper.
     */
    fun refresh() {
        loadLoans(isUserRefresh = true)
    }
}
