/*
 * Gson payload listing active loans, defaulting to an empty list when absent.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class ActiveLoansResponseData(
    @SerializedName("active_loans") val activeLoans: List<ActiveLoanDto> = emptyList()
)
