/*
 * Holds one loan application parsed from a JSON response, with Gson mapping each snake_case key
 * onto a property through SerializedName.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor and keys
 * missing from the JSON keep these values.
 */
data class LoanApplicationResponseData(
    @SerializedName("application_no") val applicationNo: String = "",
    @SerializedName("customer_id") val customerId: String = "",
    @SerializedName("product_name") val productName: String? = null,
    @SerializedName("applied_amount") val appliedAmount: Double = 0.0,
    @SerializedName("tenure") val tenure: Int = 0,
    @SerializedName("frequency") val frequency: String? = "EMI",
    @SerializedName("status") val status: String = "Submitted",
    @SerializedName("branch") val branch: BranchDto? = null
)
