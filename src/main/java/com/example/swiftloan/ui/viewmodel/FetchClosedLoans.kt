/*
 * Forwards to the view model's repository for closed loans and returns its Resource unchanged;
 * suspending.
 */
package com.example.swiftloan.ui.viewmodel

import com.example.swiftloan.data.model.ClosedLoansResponseData
import com.example.swiftloan.data.repository.Resource

// Closed Loans
suspend fun LoanApplicationViewModel.fetchClosedLoans(): Resource<ClosedLoansResponseData> {
    return repository.getClosedLoans()
}
