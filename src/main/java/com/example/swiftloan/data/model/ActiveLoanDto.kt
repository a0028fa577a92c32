/*
 * Models one active loan as returned by the API, where the same fact can arrive under any of
 * several JSON keys. Each display getter walks its keys in a fixed order and returns the first
 * usable value, or a default. The private isUsable check treats null, blank, "0" and "0.00" alike
 * as missing. The Double getters parse the chosen display strings, so calculations and on-screen
 * text agree on which key won.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Non-null fields carry defaults and are tried first. Nullable fields are alternative keys,
 * consulted only when an earlier key is unusable.
 */
data class ActiveLoanDto(
    @SerializedName("loan_no") val loanNo: String = "",
    @SerializedName("loan_number") val loanNumber: String? = null,
    @SerializedName("loan_account_number") val loanAccountNumber: String? = null,
    @SerializedName("account_no") val accountNo: String? = null,
    @SerializedName("customer_id") val customerId: String = "",
    @SerializedName("approved_amount") val approvedAmount: String = "0.00",
    @SerializedName("amount") val amount: String? = null,
    @SerializedName("sanctioned_amount") val sanctionedAmount: String? = null,
    @SerializedName("loan_amount") val loanAmount: String? = null,
    @SerializedName("principal_amount") val principalAmount: String? = null,
    @SerializedName("interest_rate") val interestRate: String = "0.00",
    @SerializedName("rate_of_interest") val rateOfInterest: String? = null,
    @SerializedName("roi") val roi: String? = null,
    @SerializedName("interest") val interest: String? = null,
    @SerializedName("tenure") val tenure: Int = 0,
    @SerializedName("tenure_months") val tenureMonths: Int? = null,
    @SerializedName("repayment_frequency") val repaymentFrequency: String = "EMI",
    @SerializedName("emi_amount") val emiAmount: String = "0.00",
    @SerializedName("total_emi") val totalEmi: Int = 0,
    @SerializedName("paid_installments") val paidInstallments: Int = 0,
    @SerializedName("remaining_installments") val remainingInstallments: Int = 0,
    @SerializedName("paid_amount") val paidAmount: String = "0.00",
    @SerializedName("total_paid") val totalPaid: String? = null,
    @SerializedName("outstanding_amount") val outstandingAmount: String = "0.00",
    @SerializedName("outstanding_balance") val outstandingBalance: String? = null,
    @SerializedName("total_payable_amount") val totalPayableAmount: String? = null,
    @SerializedName("next_due_date") val nextDueDate: String? = null,
    @SerializedName("loan_status") val loanStatus: String = "Active",
    @SerializedName("start_date") val startDate: String? = null,
    @SerializedName("loan_product") val loanProduct: String? = null,
    @SerializedName("category_name") val categoryName: String? = null,
) {
    /** Best loan number — try every known key from the API. */
    val displayLoanNo: String get() =
        loanNo.takeIf { it.isNotBlank() }
            ?: loanNumber?.takeIf { it.isNotBlank() }
            ?: loanAccountNumber?.takeIf { it.isNotBlank() }
            ?: accountNo?.takeIf { it.isNotBlank() }
            ?: ""

    /** Best approved/sanctioned amount — try every known key. */
    val displayAmount: String get() =
        approvedAmount.takeIf { it.isUsable() }
            ?: amount?.takeIf { it.isUsable() }
            ?: sanctionedAmount?.takeIf { it.isUsable() }
            ?: loanAmount?.takeIf { it.isUsable() }
            ?: principalAmount?.takeIf { it.isUsable() }
            ?: "0.00"

    /** Best paid amount — Closed loan shows the full amount as paid. */
    val displayPaidAmount: String get() =
        paidAmount.takeIf { it.isUsable() }
            ?: totalPaid?.takeIf { it.isUsable() }
            ?: if (loanStatus.equals("Closed", true)) displayAmount else "0.00"

    /** Best outstanding — Closed loan shows 0. */
    val displayOutstandingAmount: String get() = when {
        // Closed is tested before any amount key, so a leftover outstanding figure on a closed
        // loan never shows. The match ignores case, so "closed" or "CLOSED" also give "0.00".
        loanStatus.equals("Closed", true) -> "0.00"
        outstandingAmount.isUsable()       -> outstandingAmount
        // The "== true" is needed because outstandingBalance is nullable, and a null makes the
        // test false. Example: outstandingAmount "0.00" is unusable, so outstandingBalance
        // "1500.50" is returned.
        outstandingBalance?.isUsable() == true -> outstandingBalance
        else -> "0.00"
    }

    /**
     * Interest rate for calculations.
     * Tries every known key, defaults to 12% only if none.
     */
    val displayInterestRate: String get() =
        interestRate.takeIf { it.isUsable() }
            ?: rateOfInterest?.takeIf { it.isUsable() }
            ?: roi?.takeIf { it.isUsable() }
            ?: interest?.takeIf { it.isUsable() }
            ?: "12.00"

    /**
     * Tenure in months — try `tenure` then `tenure_months` then `total_emi`.
     */
    val displayTenure: Int get() =
        when {
            // Only positive counts are accepted, so a tenure of 0 counts as missing rather than as
            // a real term.
            tenure > 0             -> tenure
            tenureMonths != null && tenureMonths > 0 -> tenureMonths
            // Example: tenure 0 and tenureMonths null fall through here, and totalEmi 24 gives a
            // tenure of 24.
            totalEmi > 0           -> totalEmi
            else                   -> 0
        }

    // Text that Kotlin cannot parse as a number, such as "1,000.00", gives 0.0 instead of
    // throwing.
    val approvedAmountDouble: Double get() = displayAmount.toDoubleOrNull() ?: 0.0
    // emiAmount has no alternative keys, so it is parsed as received.
    val emiAmountDouble: Double      get() = emiAmount.toDoubleOrNull() ?: 0.0
    // For a Closed loan with no usable paid key, this parses displayAmount, so paid equals the
    // approved amount.
    val paidAmountDouble: Double     get() = displayPaidAmount.toDoubleOrNull() ?: 0.0
    // A Closed loan always yields 0.0 here, whatever the outstanding keys hold.
    val outstandingAmountDouble: Double get() = displayOutstandingAmount.toDoubleOrNull() ?: 0.0

    /** A value counts only if it is non-blank and not a zero placeholder. */
    private fun String?.isUsable(): Boolean =
        !isNullOrBlank() && this != "0.00" && this != "0"
}
