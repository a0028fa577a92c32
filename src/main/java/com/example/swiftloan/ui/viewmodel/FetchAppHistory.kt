/*
 * Suspends on the repository's application history call and hands back its Resource result as is,
 * unwrapped nothing.
 */
package com.example.swiftloan.ui.viewmodel

import com.example.swiftloan.data.model.ApplicationHistoryResponseData
import com.example.swiftloan.data.repository.Resource

// Application History
suspend fun LoanApplicationViewModel.fetchAppHistory(): Resource<ApplicationHistoryResponseData> {
    return repository.getApplicationHistory()
}
