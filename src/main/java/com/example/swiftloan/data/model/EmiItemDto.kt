/*
 * Holds one loan installment read from snake_case JSON through Gson's SerializedName mapping and
 * turns its raw fields into flags and numbers for display. Money values arrive as strings and are
 * parsed into doubles, with 0.0 used when a value is missing or can't be parsed. The status flags
 * check two fields, paymentStatus and the nullable verificationStatus, in a fixed order: paid
 * first, then rejected, then pending. For the amount owed, a positive totalPayable is used as it
 * is; otherwise dueAmount plus fineApplied is used, so dueAmount "1000.00", fineApplied 50.0 and
 * totalPayable 0.0 give 1050.0.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Individual EMI installment item.
 * Payment fields can be null if no payment has been made yet.
 */
data class EmiItemDto(

    @SerializedName("installment_id")
    val installmentId: Int = 0,

    @SerializedName("loan_no")
    val loanNo: String = "",

    @SerializedName("installment_number")
    val installmentNumber: Int = 0,

    @SerializedName("due_date")
    val dueDate: String = "",

    @SerializedName("due_amount")
    val dueAmount: String = "0.00",

    // ── Payment fields ───────────────────────────────────────────────────────
    @SerializedName("principal_amount")
    val principalAmount: String? = null,

    @SerializedName("interest_amount")
    val interestAmount: String? = null,

    @SerializedName("remaining_balance")
    val remainingBalance: String? = null,

    @SerializedName("paid_amount")
    val paidAmount: String? = null,

    @SerializedName("payment_date")
    val paymentDate: String? = null,

    @SerializedName("transaction_no")
    val transactionNo: String? = null,

    @SerializedName("payment_mode")
    val paymentMode: String? = null,

    @SerializedName("verification_status")
    val verificationStatus: String? = null,

    @SerializedName("payment_status")
    val paymentStatus: String = "Upcoming",

    // ── Fine and payable amounts ──────────────────────────────────────────────
    @SerializedName("fine_applied")
    val fineApplied: Double = 0.0,

    @SerializedName("total_payable")
    val totalPayable: Double = 0.0,

    @SerializedName("rejection_reason")
    val rejectionReason: String? = null,

    @SerializedName("reject_reason")
    val rejectReason: String? = null
) {
    /**
     * Derived from API fields.
     */
    val isPaid: Boolean
        get() = paymentStatus.equals("Successful", ignoreCase = true) ||
                paymentStatus.equals("Paid", ignoreCase = true) ||
                verificationStatus.equals("Successful", ignoreCase = true) ||
                verificationStatus.equals("Payment Completed", ignoreCase = true) ||
                verificationStatus.equals("Approved", ignoreCase = true)

    /**
     * Being paid comes first, so paymentStatus "Rejected" together with verificationStatus
     * "Approved" counts as paid and not rejected. The check is a substring match, so "Rejected"
     * also matches.
     */
    val isRejected: Boolean
        get() = !isPaid && (verificationStatus?.contains("Reject", ignoreCase = true) == true ||
                paymentStatus.contains("Reject", ignoreCase = true))

    /**
     * This flag excludes the paid and rejected cases, so at most one of the three flags is true.
     * The default status "Upcoming" leaves all three false.
     */
    val isPendingVerification: Boolean
        get() = !isPaid && !isRejected && (verificationStatus?.contains("Pending", ignoreCase = true) == true ||
                paymentStatus.contains("Pending", ignoreCase = true))

    /**
     * A blank reason counts as missing, so a blank rejectionReason falls through to rejectReason.
     * The result is null when both are null or blank.
     */
    val displayRejectionReason: String?
        get() = rejectionReason?.takeIf { it.isNotBlank() }
            ?: rejectReason?.takeIf { it.isNotBlank() }

    val dueAmountDouble: Double
        get() = dueAmount.toDoubleOrNull() ?: 0.0

    /**
     * A null paidAmount, as on unpaid installments, also gives 0.0.
     */
    val paidAmountDouble: Double
        get() = paidAmount?.toDoubleOrNull() ?: 0.0

    /**
     * Final amount customer must pay for this installment.
     * Prefers backend-provided [totalPayable], falls back to [dueAmountDouble] + [fineApplied].
     */
    val effectivePayableAmount: Double
        get() = if (totalPayable > 0.0) totalPayable else dueAmountDouble + fineApplied
}
