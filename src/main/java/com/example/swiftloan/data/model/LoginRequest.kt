/*
 * Login body serialized under mobile_number, password and device_info keys, with device info
 * defaulting to a fixed app label.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("mobile_number") val mobileNumber: String,
    @SerializedName("password") val password: String,
    @SerializedName("device_info") val deviceInfo: String = "Android SwiftLoan App"
)
