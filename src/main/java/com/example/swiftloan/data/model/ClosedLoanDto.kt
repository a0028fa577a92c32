/*
 * Parses a closed-loan row from JSON with Gson, where each business value may arrive under any of
 * several keys. Computed getters pick the first usable value from each key group and fall back to
 * fixed defaults. toActiveLoanDto reuses those getters to reshape the row into an ActiveLoanDto,
 * forcing outstanding balances to zero and paid installments to the tenure.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class ClosedLoanDto(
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
    @SerializedName("total_emi") val totalEmi: Int? = null,
    @SerializedName("paid_amount") val paidAmount: String? = null,
    @SerializedName("total_paid") val totalPaid: String? = null,
    @SerializedName("outstanding_amount") val outstandingAmount: String? = null,
    @SerializedName("outstanding_balance") val outstandingBalance: String? = null,
    @SerializedName("closed_date") val closedDate: String? = null,
    @SerializedName("loan_status") val loanStatus: String = "Closed",
    @SerializedName("loan_product") val loanProduct: String? = null,
    @SerializedName("category_name") val categoryName: String? = null,
) {
    // Uses notBlankText rather than isUsable, so a loan number of "0" is still accepted; accountNo
    // is only tried after the three loan-number keys.
    val displayLoanNo: String
        get() = listOf(loanNo, loanNumber, loanAccountNumber)
            .firstOrNull { it.notBlankText() }
            ?: accountNo?.takeIf { it.isNotBlank() }
            ?: ""

    // Example: approvedAmount "0.00" and amount "5000" gives "5000", because isUsable rejects
    // "0.00" and "0" but not other zero spellings such as "0.0".
    val displayAmount: String
        get() = listOf(approvedAmount, amount, sanctionedAmount, loanAmount)
            .firstOrNull { it.isUsable() }
            ?: principalAmount?.takeIf { it.isUsable() }
            ?: "0.00"

    // When no rate key holds a usable value, the literal "12.00" is returned.
    val displayInterestRate: String
        get() = listOf(interestRate, rateOfInterest, roi)
            .firstOrNull { it.isUsable() }
            ?: interest?.takeIf { it.isUsable() }
            ?: "12.00"

    // Takes the first strictly positive value; for example tenure 0, tenureMonths null and
    // totalEmi 12 gives 12.
    val displayTenure: Int
        get() = when {
            tenure > 0 -> tenure
            tenureMonths != null && tenureMonths > 0 -> tenureMonths
            totalEmi != null && totalEmi > 0 -> totalEmi
            else -> 0
        }

    // With neither paid key usable, this falls back to displayAmount, so a row with amount "5000"
    // and no paid figure reports 5000 paid.
    val displayPaidAmount: String
        get() = paidAmount?.takeIf { it.isUsable() }
            ?: totalPaid?.takeIf { it.isUsable() }
            ?: displayAmount

    // Constant zero, matching the zero outstanding values passed in toActiveLoanDto.
    val displayOutstandingAmount: String
        get() = "0.00"

    // A value Gson keeps as a string but that does not parse, such as "1,000", yields 0.0.
    val approvedAmountDouble: Double
        get() = displayAmount.toDoubleOrNull() ?: 0.0

    val paidAmountDouble: Double
        get() = displayPaidAmount.toDoubleOrNull() ?: 0.0

    val outstandingAmountDouble: Double
        get() = 0.0

    /**
     * Converts a closed-loan response row into an [ActiveLoanDto].
     */
    fun toActiveLoanDto(fallbackLoanNo: String = ""): ActiveLoanDto = ActiveLoanDto(
        loanNo = displayLoanNo.ifBlank { fallbackLoanNo },
        customerId = customerId,
        approvedAmount = displayAmount,
        amount = displayAmount,
        sanctionedAmount = displayAmount,
        interestRate = displayInterestRate,
        tenure = displayTenure,
        paidAmount = displayPaidAmount,
        outstandingAmount = "0.00",
        outstandingBalance = "0.00",
        paidInstallments = displayTenure,
        loanStatus = "Closed",
        loanProduct = loanProduct,
        categoryName = categoryName,
    )

    private fun String?.notBlankText(): Boolean = !isNullOrBlank()
    // Treats the strings "0.00" and "0" like blanks so that later keys in a fallback chain get a
    // chance.
    private fun String?.isUsable(): Boolean = !isNullOrBlank() && this != "0.00" && this != "0"
}
