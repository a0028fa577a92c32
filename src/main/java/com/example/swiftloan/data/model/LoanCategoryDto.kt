/*
 * Describes one loan category from JSON, keeping amounts and the rate as strings and exposing
 * parsed Double views that fall back to the declared defaults.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Tenure choices come as one comma-separated string, for example six through sixty months by
 * default.
 */
data class LoanCategoryDto(
    @SerializedName("category_id") val categoryId: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("min_amount") val minAmount: String = "5000.00",
    @SerializedName("max_amount") val maxAmount: String = "1000000.00",
    @SerializedName("tenure_months") val tenureMonths: String = "6,12,24,36,60",
    @SerializedName("interest_rate") val interestRate: String = "12.00",
    @SerializedName("repayment_frequency") val repaymentFrequency: String? = "EMI",
    @SerializedName("image_icon") val imageIcon: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("status") val status: String? = "Active"
) {
    /**
     * Any unparsable text, such as "5,000" or "", yields 5000.0.
     */
    val minAmountDouble: Double get() = minAmount.toDoubleOrNull() ?: 5000.0
    /**
     * Unparsable text yields 1000000.0.
     */
    val maxAmountDouble: Double get() = maxAmount.toDoubleOrNull() ?: 1000000.0
    /**
     * Unparsable text yields 12.0.
     */
    val interestRateDouble: Double get() = interestRate.toDoubleOrNull() ?: 12.0
}
