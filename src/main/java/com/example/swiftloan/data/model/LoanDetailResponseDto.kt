package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Loan detail response. The data may arrive nested under "loan" / "loan_details"
 * or as flat fields under several alternative names; [toActiveLoanDto] picks
 * the first usable value for each field.
 */
data class LoanDetailResponseDto(
    // ── Nested wrapper ─────────────────────────────────────────────
    @SerializedName("loan")         val loan: ActiveLoanDto? = null,
    @SerializedName("loan_details") val loanDetails: ActiveLoanDto? = null,

    // ── Direct flat fields ─────────────────────────────────────────
    @SerializedName("loan_no")                val loanNo: String? = null,
    @SerializedName("loan_number")            val loanNumber: String? = null,
    @SerializedName("loan_account_number")    val loanAccountNumber: String? = null,
    @SerializedName("account_no")             val accountNo: String? = null,
    @SerializedName("customer_id")            val customerId: String? = null,

    // Amounts
    @SerializedName("approved_amount")        val approvedAmount: String? = null,
    @SerializedName("amount")                 val amount: String? = null,
    @SerializedName("sanctioned_amount")      val sanctionedAmount: String? = null,
    @SerializedName("loan_amount")            val loanAmount: String? = null,
    @SerializedName("principal_amount")       val principalAmount: String? = null,

    // Interest
    @SerializedName("interest_rate")          val interestRate: String? = null,
    @SerializedName("rate_of_interest")       val rateOfInterest: String? = null,
    @SerializedName("roi")                    val roi: String? = null,
    @SerializedName("interest")               val interest: String? = null,

    // Tenure
    @SerializedName("tenure")                 val tenure: Int? = null,
    @SerializedName("tenure_months")          val tenureMonths: Int? = null,

    // EMI info
    @SerializedName("repayment_frequency")    val repaymentFrequency: String? = null,
    @SerializedName("emi_amount")             val emiAmount: String? = null,
    @SerializedName("total_emi")              val totalEmi: Int? = null,
    @SerializedName("paid_installments")      val paidInstallments: Int? = null,
    @SerializedName("remaining_installments") val remainingInstallments: Int? = null,

    // Balances
    @SerializedName("paid_amount")            val paidAmount: String? = null,
    @SerializedName("total_paid")             val totalPaid: String? = null,
    @SerializedName("outstanding_amount")     val outstandingAmount: String? = null,
    @SerializedName("outstanding_balance")    val outstandingBalance: String? = null,
    @SerializedName("total_payable_amount")   val totalPayableAmount: String? = null,

    // Dates & status
    @SerializedName("next_due_date")          val nextDueDate: String? = null,
    @SerializedName("loan_status")            val loanStatus: String? = null,
    @SerializedName("start_date")             val startDate: String? = null,

    // Names
    @SerializedName("loan_product")           val loanProduct: String? = null,
    @SerializedName("category_name")          val categoryName: String? = null
) {
    /**
     * Maps this response to an [ActiveLoanDto]. A nested loan object is used as is
     * (with [fallbackLoanNo] when its loan number is blank); otherwise the flat
     * fields are mapped with defaults for missing values.
     */
    fun toActiveLoanDto(fallbackLoanNo: String = ""): ActiveLoanDto {
        // When both wrappers are present, "loan" wins over "loan_details". Whenever either exists,
        // all flat fields are ignored.
        val nested = loan ?: loanDetails
        if (nested != null) {
            // Only the loan number is patched here. Every other nested field is returned
            // exactly as received, without the defaults applied to the flat path.
            return nested.copy(loanNo = nested.displayLoanNo.ifBlank { fallbackLoanNo })
        }

        // Blank candidates are skipped in order, so loan_no "" with loan_number "L1" gives "L1".
        // The fallback is used as is, even if it is blank.
        val effectiveLoanNo = (loanNo?.takeIf { it.isNotBlank() }
            ?: loanNumber?.takeIf { it.isNotBlank() }
            ?: loanAccountNumber?.takeIf { it.isNotBlank() }
            ?: accountNo?.takeIf { it.isNotBlank() }
            ?: fallbackLoanNo)

        // Only the exact string "0.00" counts as missing; "0" or "0.0" are kept. For example,
        // approved_amount "0.00" with amount "5000" gives "5000". If every candidate is missing,
        // blank or "0.00", the result is "0.00".
        val effectiveAmount = (approvedAmount?.takeIf { it.isNotBlank() && it != "0.00" }
            ?: amount?.takeIf { it.isNotBlank() && it != "0.00" }
            ?: sanctionedAmount?.takeIf { it.isNotBlank() && it != "0.00" }
            ?: loanAmount?.takeIf { it.isNotBlank() && it != "0.00" }
            ?: principalAmount?.takeIf { it.isNotBlank() && it != "0.00" }
            ?: "0.00")

        // Map all rate fields in priority order
        val effectiveRate = interestRate?.takeIf { it.isNotBlank() && it != "0.00" }
            ?: rateOfInterest?.takeIf { it.isNotBlank() && it != "0.00" }
            ?: roi?.takeIf { it.isNotBlank() && it != "0.00" }
            ?: interest?.takeIf { it.isNotBlank() && it != "0.00" }
            ?: "12.00"

        // Map all tenure fields
        val effectiveTenure = tenure?.takeIf { it > 0 }
            ?: tenureMonths?.takeIf { it > 0 }
            ?: totalEmi?.takeIf { it > 0 }
            ?: 0

        // Outstanding: outstanding_amount, then outstanding_balance; blank and "0.00" are skipped.
        val effectiveOutstanding = outstandingAmount
            ?.takeIf { it.isNotBlank() && it != "0.00" }
            ?: outstandingBalance?.takeIf { it.isNotBlank() && it != "0.00" }
            ?: "0.00"

        // This follows the same rule as outstanding: paid_amount is tried first, then total_paid.
        // Blank and "0.00" are skipped, and "0.00" is the final default.
        val effectivePaid = paidAmount
            ?.takeIf { it.isNotBlank() && it != "0.00" }
            ?: totalPaid?.takeIf { it.isNotBlank() && it != "0.00" }
            ?: "0.00"

        // ── Full mapped object ─────────────────────────────────────
        // amount, sanctionedAmount, outstandingBalance and totalEmi keep the raw response value
        // whenever it is non-null, even if blank, "0.00" or 0. Only a null takes the derived
        // value. So approvedAmount can read "5000" while amount is still "0.00".
        return ActiveLoanDto(
            loanNo                   = effectiveLoanNo,
            customerId               = customerId ?: "",
            approvedAmount           = effectiveAmount,
            amount                   = amount ?: effectiveAmount,
            sanctionedAmount         = sanctionedAmount ?: effectiveAmount,
            roi                      = effectiveRate,
            tenure                   = effectiveTenure,
            repaymentFrequency       = repaymentFrequency ?: "EMI",
            emiAmount                = emiAmount ?: "0.00",
            totalEmi                 = totalEmi ?: effectiveTenure,
            paidInstallments         = paidInstallments ?: 0,
            remainingInstallments    = remainingInstallments ?: 0,
            paidAmount               = effectivePaid,
            outstandingAmount        = effectiveOutstanding,
            outstandingBalance       = outstandingBalance ?: effectiveOutstanding,
            totalPayableAmount       = totalPayableAmount,
            nextDueDate              = nextDueDate,
            loanStatus               = loanStatus ?: "Active",
            startDate                = startDate,
            loanProduct              = loanProduct,
            categoryName             = categoryName
        )
    }
}
