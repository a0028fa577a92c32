package com.example.swiftloan.data.model

/**
 * Applicant details from the last submitted application, kept by SessionManager to prefill the
 * next one. Every field is optional because an older saved profile may lack any of them.
 */
data class VerifiedCustomerLoanProfile(
    val applicantName: String? = null,
    val fatherName: String? = null,
    val motherName: String? = null,
    val dob: String? = null,
    val gender: String? = null,
    val maritalStatus: String? = null,
    val mobileNumber: String? = null,
    val email: String? = null,
    val address: String? = null,
    val state: String? = null,
    val district: String? = null,
    val pinCode: String? = null,
    val kycAadhaar: String? = null,
    val kycPan: String? = null,
    val voterId: String? = null,
    val drivingLicence: String? = null,
    val bankName: String? = null,
    val bankAccNo: String? = null,
    val bankIfsc: String? = null
)
