/*
 * Maps one loan application summary from JSON, keeping the amount and date as raw strings.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so an absent status key falls back to Submitted.
 */
data class ApplicationSummaryDto(
    @SerializedName("application_no")
    val applicationNo: String = "",

    @SerializedName("requested_amount")
    val requestedAmount: String? = null,

    @SerializedName("purpose")
    val purpose: String? = null,

    @SerializedName("current_status")
    val currentStatus: String = "Submitted",

    @SerializedName("application_date")
    val applicationDate: String? = null
)
