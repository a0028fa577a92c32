/*
 * Suspends on the repository's application status call and hands back its Resource result as is,
 * unwrapped nothing.
 */
package com.example.swiftloan.ui.viewmodel

import com.example.swiftloan.data.model.ApplicationStatusResponseData
import com.example.swiftloan.data.repository.Resource

// Application Status
suspend fun LoanApplicationViewModel.fetchAppStatus(): Resource<ApplicationStatusResponseData> {
    return repository.getApplicationStatus()
}
