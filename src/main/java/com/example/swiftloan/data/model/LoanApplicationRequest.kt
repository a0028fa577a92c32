/*
 * Carries one loan application as a single object for Gson to turn into JSON, with each property
 * mapped by its annotation to a snake_case key. The loan terms come first and must be given. The
 * applicant's personal details, identity document numbers, employment and income figures, a
 * reference contact, bank account details and document fields follow, and all of them are
 * optional. Because every optional field defaults to null, a caller can build a request from the
 * loan terms alone and fill in only the details it has.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only productId, appliedAmount, tenure and purpose have no default. repaymentFrequency falls back
 * to "EMI" when the caller omits it. These defaults apply only when the constructor is called from
 * Kotlin. If Gson parses this class from JSON, it creates the object without running the
 * constructor, so a missing key leaves the property null or zero and does not give "EMI".
 */
data class LoanApplicationRequest(
    @SerializedName("product_id") val productId: Int,
    @SerializedName("applied_amount") val appliedAmount: Double,
    @SerializedName("tenure") val tenure: Int,
    @SerializedName("repayment_frequency") val repaymentFrequency: String = "EMI",
    @SerializedName("purpose") val purpose: String,

    @SerializedName("applicant_name") val applicantName: String? = null,
    @SerializedName("father_name") val fatherName: String? = null,
    @SerializedName("mother_name") val motherName: String? = null,
    @SerializedName("dob") val dob: String? = null,
    @SerializedName("gender") val gender: String? = null,
    @SerializedName("marital_status") val maritalStatus: String? = null,
    @SerializedName("mobile_number") val mobileNumber: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("state") val state: String? = null,
    @SerializedName("district") val district: String? = null,
    @SerializedName("pin_code") val pinCode: String? = null,

    @SerializedName("kyc_aadhaar") val kycAadhaar: String? = null,
    @SerializedName("kyc_pan") val kycPan: String? = null,
    @SerializedName("pan_card_name") val panCardName: String? = null,
    @SerializedName("voter_id") val voterId: String? = null,
    @SerializedName("driving_licence") val drivingLicence: String? = null,

    @SerializedName("employment_type") val employmentType: String? = null,
    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("monthly_income") val monthlyIncome: Double? = null,
    @SerializedName("monthly_emi") val monthlyEmi: Double? = null,
    @SerializedName("other_obligations") val otherObligations: Double? = null,

    @SerializedName("reference_name") val referenceName: String? = null,
    @SerializedName("reference_mobile") val referenceMobile: String? = null,

    @SerializedName("bank_name") val bankName: String? = null,
    @SerializedName("bank_acc_holder") val bankAccHolder: String? = null,
    @SerializedName("bank_acc_no") val bankAccNo: String? = null,
    @SerializedName("bank_ifsc") val bankIfsc: String? = null,

    @SerializedName("signature") val signature: String? = null,
    @SerializedName("aadhaar_front") val aadhaarFront: String? = null,
    @SerializedName("aadhaar_back") val aadhaarBack: String? = null,
    @SerializedName("pan_card") val panCard: String? = null,
    @SerializedName("bank_passbook") val bankPassbook: String? = null,
    @SerializedName("other_doc") val otherDoc: String? = null,
    @SerializedName("selfie") val selfie: String? = null
)
