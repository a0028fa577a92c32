package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Data payload returned when checking a mobile number.
 */
data class CheckMobileData(
    @SerializedName("registered") val registered: Boolean = false,
    @SerializedName("exists") val exists: Boolean = false,
    @SerializedName("status") val status: String? = null,
    @SerializedName("customer_id") val customerId: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("first_login_done") val firstLoginDone: Int? = null
)
