/*
 * Describes one loan application as Gson maps it from snake_case JSON keys; both the history and
 * status payloads reuse it.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Kotlin generates a no-argument constructor that Gson can use, and
 * absent keys keep defaults such as "EMI" or "Submitted"; amount stays a String.
 */
data class ApplicationDetailDto(
    @SerializedName("application_no") val applicationNo: String = "",
    @SerializedName("customer_id") val customerId: String = "",
    @SerializedName("branch_code") val branchCode: String? = null,
    @SerializedName("branch_name") val branchName: String? = null,
    @SerializedName("requested_amount") val requestedAmount: String? = null,
    @SerializedName("purpose") val purpose: String? = null,
    @SerializedName("tenure") val tenure: Int? = null,
    @SerializedName("repayment_frequency") val repaymentFrequency: String? = "EMI",
    @SerializedName("current_status") val currentStatus: String = "Submitted",
    @SerializedName("rejection_reason") val rejectionReason: String? = null,
    @SerializedName("application_date") val applicationDate: String? = null,
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("product_name") val productName: String? = null
)
