/*
 * Holds one loan product as Gson maps it from snake_case JSON keys. Amounts, rates and fees stay
 * as strings, and the computed getters below parse them into numbers. When a string does not
 * parse, the getter falls back to a fixed default.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class LoanProductDto(
    @SerializedName("product_id") val productId: Int = 0,
    @SerializedName("category_id") val categoryId: Int = 0,
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("loan_name") val loanName: String = "",
    @SerializedName("min_amount") val minAmount: String = "10000.00",
    @SerializedName("max_amount") val maxAmount: String = "500000.00",
    @SerializedName("available_tenure") val availableTenure: String? = "6,12,24,36",
    @SerializedName("interest_rate") val interestRate: String = "12.00",
    @SerializedName("processing_fee") val processingFee: String = "1.50",
    @SerializedName("penalty_charges") val penaltyCharges: String = "2.00",
    @SerializedName("repayment_frequency") val repaymentFrequency: String = "EMI,EWI,EDI",
    @SerializedName("eligibility") val eligibility: String? = null,
    @SerializedName("required_documents") val requiredDocuments: String? = null,
    @SerializedName("terms_and_conditions") val termsAndConditions: String? = null,
    @SerializedName("image_icon") val imageIcon: String? = null,
    @SerializedName("status") val status: String = "Active"
) {
    /**
     * Each numeric getter reparses on every read. A blank or non-numeric string such as "abc"
     * yields the fallback, which matches the field's own default, e.g. 10000.0 here.
     */
    val minAmountDouble: Double get() = minAmount.toDoubleOrNull() ?: 10000.0
    val maxAmountDouble: Double get() = maxAmount.toDoubleOrNull() ?: 500000.0
    val interestRateDouble: Double get() = interestRate.toDoubleOrNull() ?: 12.0
    val processingFeeDouble: Double get() = processingFee.toDoubleOrNull() ?: 1.50
    /**
     * Non-numeric entries are dropped, so "6, x,48" gives 48. A null field, or one with no
     * parsable entry, gives 24 rather than the 36 in the default string.
     */
    val maxTenureInt: Int get() {
        // Parse "6,12,24,36" to find the maximum tenure available (e.g. 36)
        return availableTenure?.split(",")
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?.maxOrNull() ?: 24
    }
}
