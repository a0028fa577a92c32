/*
 * Holds one payment record read from JSON through Gson key names, with every field nullable. The
 * server may send the same fact under different keys: four for the loan number and two for the
 * rejection reason. The computed getters pick the first of these that has text. The amount and
 * dates stay as raw strings.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class PaymentRecordDto(
    @SerializedName("payment_id")
    val paymentId: Int? = null,
    @SerializedName("installment_id")
    val installmentId: Int? = null,
    @SerializedName("loan_no")
    val loanNo: String? = null,
    @SerializedName("loan_number")
    val loanNumber: String? = null,
    @SerializedName("loan_account_number")
    val loanAccountNumber: String? = null,
    @SerializedName("account_no")
    val accountNo: String? = null,
    @SerializedName("installment_number")
    val installmentNumber: Int? = null,
    @SerializedName("amount")
    val amount: String? = null,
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
    val rejectionReason: String? = null,
    @SerializedName("reject_reason")
    val rejectReason: String? = null
) {
    /**
     * Prefers rejection_reason and treats blank text as missing, so "  " with reject_reason
     * "Expired" gives "Expired"; null when neither has text.
     */
    val displayRejectionReason: String?
        get() = rejectionReason?.takeIf { it.isNotBlank() }
            ?: rejectReason?.takeIf { it.isNotBlank() }

    /**
     * Tries loan_no, loan_number, loan_account_number, then account_no, skipping null or blank
     * values, and returns "" instead of null, so only account_no "L-9" yields "L-9".
     */
    val displayLoanNo: String
        get() = loanNo?.takeIf { it.isNotBlank() }
            ?: loanNumber?.takeIf { it.isNotBlank() }
            ?: loanAccountNumber?.takeIf { it.isNotBlank() }
            ?: accountNo?.takeIf { it.isNotBlank() }
            ?: ""
}

/**
 * True when a word of this status starts with [word], ignoring case: "Paid" and "Payment Successful"
 * match "Paid" and "Success", but "Unpaid" and "Unsuccessful" do not.
 */
fun String?.hasStatusWord(word: String): Boolean =
    this != null && Regex("\\b$word", RegexOption.IGNORE_CASE).containsMatchIn(this)
