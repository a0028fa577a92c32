package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson keeps these values for keys that are absent.
 */
data class CustomerDto(
    @SerializedName("customer_id") val customerId: String? = null,
    @SerializedName("full_name") val fullName: String = "",
    @SerializedName("mobile_number") val mobileNumber: String = "",
    @SerializedName("email") val email: String = "",
    @SerializedName("dob") val dob: String? = null,
    @SerializedName("gender") val gender: String? = null,
    @SerializedName("marital_status") val maritalStatus: String? = null,
    @SerializedName("father_name") val fatherName: String? = null,
    @SerializedName("mother_name") val motherName: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("pin_code") val pinCode: String? = null,
    @SerializedName("state") val state: String? = null,
    @SerializedName("district") val district: String? = null,
    @SerializedName("kyc_aadhaar") val kycAadhaar: String? = null,
    @SerializedName("kyc_pan") val kycPan: String? = null,
    @SerializedName("voter_id") val voterId: String? = null,
    @SerializedName("driving_licence") val drivingLicence: String? = null,
    @SerializedName("bank_name") val bankName: String? = null,
    @SerializedName("bank_acc_no") val bankAccNo: String? = null,
    @SerializedName("bank_ifsc") val bankIfsc: String? = null,
    @SerializedName("profile_image") val profileImage: String? = null
)
