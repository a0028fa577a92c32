/*
 * Forwards to the view model's repository and returns its Resource unchanged; call it from a
 * coroutine.
 */
package com.example.swiftloan.ui.viewmodel

import com.example.swiftloan.data.model.ActiveLoansResponseData
import com.example.swiftloan.data.repository.Resource

// Active Loans
suspend fun LoanApplicationViewModel.fetchActiveLoans(): Resource<ActiveLoansResponseData> {
    return repository.getActiveLoans()
}
