/*
 * Holds the body sent to record an installment payment, which Gson serializes using the snake_case
 * keys in the annotations. Only the loan number, transaction reference and amount have to be
 * supplied.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Unless overridden, utr_number and reference_no repeat transactionReference, so one reference
 * value goes out under three keys. payment_method defaults to "UPI / QR Code".
 */
data class PayEmiRequest(
    @SerializedName("loan_no")
    val loanNo: String,

    @SerializedName("transaction_reference")
    val transactionReference: String,

    @SerializedName("amount")
    val amount: Double,

    @SerializedName("installment_id")
    val installmentId: Int? = null,

    @SerializedName("installment_number")
    val installmentNumber: Int? = null,

    @SerializedName("payment_method")
    val paymentMethod: String = "UPI / QR Code",

    @SerializedName("payment_date")
    val paymentDate: String? = null,

    @SerializedName("payment_proof_base64")
    val paymentProofBase64: String? = null,

    @SerializedName("utr_number")
    val utrNumber: String? = transactionReference,

    @SerializedName("reference_no")
    val referenceNo: String? = transactionReference
)
