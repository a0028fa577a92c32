package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request body for a "Close Loan" request on a single loan.
 */
data class CloseLoanRequest(
    @SerializedName("loan_no") val loanNo: String
)
