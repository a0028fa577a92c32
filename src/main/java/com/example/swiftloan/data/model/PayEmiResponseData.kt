/*
 * Holds the result of a payment submission as Gson reads it from JSON, including its payment and
 * verification status and any rejection reason.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor. Any key missing from
 * the JSON therefore keeps its default; for example, an absent amount stays 0.0.
 */
data class PayEmiResponseData(
    @SerializedName("payment_id")
    val paymentId: Int? = null,

    @SerializedName("installment_id")
    val installmentId: Int? = null,

    @SerializedName("loan_no")
    val loanNo: String = "",

    @SerializedName("installment_number")
    val installmentNumber: Int? = null,

    @SerializedName("amount")
    val amount: Double = 0.0,

    @SerializedName("payment_method")
    val paymentMethod: String? = null,

    @SerializedName("transaction_no")
    val transactionNo: String? = null,

    @SerializedName("payment_date")
    val paymentDate: String? = null,

    @SerializedName("payment_status")
    val paymentStatus: String? = null,

    @SerializedName("verification_status")
    val verificationStatus: String? = null,

    @SerializedName("rejection_reason")
    val rejectionReason: String? = null
)
