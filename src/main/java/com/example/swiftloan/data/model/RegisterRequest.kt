/*
 * Carries sign-up fields to Gson, which writes each camelCase property under its snake_case
 * @SerializedName key.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Omitted gender becomes "Male" and omitted deviceInfo a fixed app string; password and
 * confirmPassword are both sent, unchecked against each other here.
 */
data class RegisterRequest(
    @SerializedName("full_name")   val fullName: String,
    @SerializedName("mobile_number") val mobileNumber: String,
    @SerializedName("email")       val email: String,
    @SerializedName("dob")         val dob: String,
    @SerializedName("gender")      val gender: String = "Male",
    @SerializedName("address")     val address: String,
    @SerializedName("district")    val district: String,
    @SerializedName("state")       val state: String,
    @SerializedName("pin_code")    val pinCode: String,
    @SerializedName("password")    val password: String,
    @SerializedName("confirm_password") val confirmPassword: String,
    @SerializedName("device_info") val deviceInfo: String = "Android SwiftLoan App"
)
