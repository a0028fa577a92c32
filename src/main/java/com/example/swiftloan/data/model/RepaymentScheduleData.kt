/*
 * Maps a repayment-schedule payload, which Gson parses from several alternative field names, onto
 * one consistent set of loan values. Each display property checks its candidate fields in a fixed
 * order, takes the first usable one and otherwise falls back to a fixed default. extractLoanDto
 * either reuses a nested loan object or builds an ActiveLoanDto from these display properties, so
 * the priority order inside each property decides what the built loan shows. A "Closed" status
 * changes both the paid and the outstanding figures.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Root data object for the repayment schedule response.
 *
 * - [loan] and [loanDetails] hold a nested loan object when the payload includes one.
 * - The flat loan fields are used when no nested loan object is present.
 */
data class RepaymentScheduleData(
    @SerializedName("fine_setting")  val fineSetting: Double?       = null,
    @SerializedName("next_due")      val nextDue: EmiItemDto?       = null,
    @SerializedName("emis")          val emis: List<EmiItemDto>     = emptyList(),
    @SerializedName("loan")                val loan: ActiveLoanDto?      = null,
    @SerializedName("loan_details")        val loanDetails: ActiveLoanDto? = null,
    @SerializedName("loan_no")             val loanNo: String?           = null,
    @SerializedName("loan_number")         val loanNumber: String?       = null,
    @SerializedName("loan_account_number") val loanAccountNumber: String? = null,
    @SerializedName("account_no")          val accountNo: String?        = null,
    @SerializedName("amount")        val amount: String?            = null,
    @SerializedName("approved_amount") val approvedAmount: String? = null,
    @SerializedName("sanctioned_amount") val sanctionedAmount: String? = null,
    @SerializedName("loan_amount")      val loanAmount: String?      = null,
    @SerializedName("principal_amount") val principalAmount: String? = null,
    @SerializedName("interest_rate")     val interestRate: String?     = null,
    @SerializedName("rate_of_interest") val rateOfInterest: String? = null,
    @SerializedName("roi")              val roi: String?              = null,
    @SerializedName("interest")         val interest: String?         = null,
    @SerializedName("tenure")        val tenure: Int?               = null,
    @SerializedName("tenure_months") val tenureMonths: Int?         = null,
    @SerializedName("total_emi")     val totalEmi: Int?             = null,
    @SerializedName("paid_amount")   val paidAmount: String?        = null,
    @SerializedName("total_paid")    val totalPaid: String?         = null,
    @SerializedName("outstanding_balance") val outstandingBalance: String? = null,
    @SerializedName("outstanding_amount") val outstandingAmount: String? = null,
    @SerializedName("loan_status")   val loanStatus: String?     = null
) {
    /** Best available loan number from any of the possible field names. */
    val displayLoanNo: String
        get() = loanNo?.takeIf { it.isNotBlank() }
            ?: loanNumber?.takeIf { it.isNotBlank() }
            ?: loanAccountNumber?.takeIf { it.isNotBlank() }
            ?: accountNo?.takeIf { it.isNotBlank() }
            ?: ""

    /** First non-blank, non-zero amount field, or "0.00". */
    val displayAmount: String
        get() = approvedAmount?.takeIf { it.isNotBlank() && it != "0.00" && it != "0" }
            ?: amount?.takeIf { it.isNotBlank() && it != "0.00" && it != "0" }
            ?: sanctionedAmount?.takeIf { it.isNotBlank() && it != "0.00" && it != "0" }
            ?: loanAmount?.takeIf { it.isNotBlank() && it != "0.00" && it != "0" }
            ?: principalAmount?.takeIf { it.isNotBlank() && it != "0.00" && it != "0" }
            ?: "0.00"
    // Uses the same first-usable rule as displayAmount across the four rate fields. The zero test
    // is an exact string match, so "0.0" counts as usable while "0" and "0.00" are skipped. If no
    // field qualifies, "12.00" is returned.
    val displayInterestRate: String
        get() = interestRate?.takeIf { it.isNotBlank() && it != "0.00" && it != "0" }
            ?: rateOfInterest?.takeIf { it.isNotBlank() && it != "0.00" && it != "0" }
            ?: roi?.takeIf { it.isNotBlank() && it != "0.00" && it != "0" }
            ?: interest?.takeIf { it.isNotBlank() && it != "0.00" && it != "0" }
            ?: "12.00"
    // Zero and negative counts are skipped. If every count field is missing, the size of emis is
    // used, so a payload with 24 emis entries and no tenure gives 24, and an empty list gives 0.
    val displayTenure: Int
        get() = tenure?.takeIf { it > 0 }
            ?: tenureMonths?.takeIf { it > 0 }
            ?: totalEmi?.takeIf { it > 0 }
            ?: emis.size.takeIf { it > 0 }
            ?: 0

    // When neither paid field is usable, a loan whose status equals "Closed" in any letter case is
    // treated as fully paid and reports displayAmount. Any other status, including null, reports
    // "0.00".
    val displayPaidAmount: String
        get() = paidAmount?.takeIf { it.isNotBlank() && it != "0.00" && it != "0" }
            ?: totalPaid?.takeIf { it.isNotBlank() && it != "0.00" && it != "0" }
            ?: if (loanStatus.equals("Closed", ignoreCase = true)) displayAmount else "0.00"

    val displayOutstandingAmount: String
        get() {
            // Closed loans report nothing outstanding even when the outstanding fields carry a
            // value. This check runs first, so those fields are never read for a closed loan.
            if (loanStatus.equals("Closed", ignoreCase = true)) return "0.00"
            // outstandingAmount is preferred over outstandingBalance, which is the reverse of
            // their declaration order.
            return outstandingAmount?.takeIf { it.isNotBlank() && it != "0.00" && it != "0" }
                ?: outstandingBalance?.takeIf { it.isNotBlank() && it != "0.00" && it != "0" }
                ?: "0.00"
        }

    /**
     * Extracts the loan details from the nested loan object, or builds them from the flat fields.
     * Returns null when neither a loan number nor a non-zero amount is available.
     */
    fun extractLoanDto(fallbackLoanNo: String = ""): ActiveLoanDto? {
        // loan takes priority over loanDetails when both are present. Once either is found, the
        // flat fields are ignored entirely.
        val nestedLoan = this.loan ?: this.loanDetails
        if (nestedLoan != null) {
            // The nested object keeps its own loan number unless that number is blank. In that
            // case the caller's fallback is written into loanNo on the copy.
            val effectiveLoanNo = nestedLoan.displayLoanNo.takeIf { it.isNotBlank() } ?: fallbackLoanNo
            return nestedLoan.copy(loanNo = effectiveLoanNo)
        }
        // Applies the same fallback rule used for nested loans, this time to the flat loan-number
        // chain.
        val loanNo = displayLoanNo.takeIf { it.isNotBlank() } ?: fallbackLoanNo
        val amount = displayAmount
        val roi    = displayInterestRate
        val tenure = displayTenure
        val paid   = displayPaidAmount
        val due    = displayOutstandingAmount
        // A result is still built when only one of the two is present. For example, a blank loan
        // number with amount "5000" gives a loan whose loanNo is "".
        if (loanNo.isBlank() && amount == "0.00") return null
        // Each resolved value fills every alias field of the DTO, so readers of any alias see the
        // same value. A null status becomes "Active".
        return ActiveLoanDto(
            loanNo            = loanNo,
            amount            = amount,
            approvedAmount    = amount,
            sanctionedAmount  = amount,
            rateOfInterest    = roi,
            tenure            = tenure,
            tenureMonths      = tenure,
            totalPaid         = paid,
            outstandingBalance = due,
            outstandingAmount  = due,
            loanStatus        = loanStatus ?: "Active",
        )
    }
}
