/*
 * Carries one payment submission's fields; only the installment id and number may be null.
 */
package com.example.swiftloan.data.model

data class PendingPaymentSubmission(
    val loanNo: String,
    val installmentId: Int? = null,
    val installmentNumber: Int? = null,
    val amount: Double,
    val transactionReference: String,
    val paymentMethod: String,
    val submissionDate: String
)
