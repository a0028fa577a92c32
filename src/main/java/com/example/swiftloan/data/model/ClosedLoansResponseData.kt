package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Data payload that wraps the list of closed loans.
 */
data class ClosedLoansResponseData(
    @SerializedName("closed_loans") val closedLoans: List<ClosedLoanDto> = emptyList()
)
