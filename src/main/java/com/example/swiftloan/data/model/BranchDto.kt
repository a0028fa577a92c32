package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep these defaults, so a missing status reads as "Active". displayName never
 * returns null, but it returns an empty branch code when no name key arrives.
 */
data class BranchDto(
    @SerializedName("branch_code")
    val branchCode: String = "",
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("branch_name")
    val branchName: String? = null,
    @SerializedName("address")
    val address: String? = null,
    @SerializedName("pincode")
    val pincode: String? = null,
    @SerializedName("pin_code")
    val pinCode: String? = null,
    @SerializedName("district")
    val district: String? = null,
    @SerializedName("state")
    val state: String? = null,
    @SerializedName("status")
    val status: String? = "Active"
) {
    // Falls back from name to branch name to branch code.
    val displayName: String get() = name ?: branchName ?: branchCode
    // The pin code may arrive under either JSON key.
    val effectivePinCode: String get() = pincode ?: pinCode ?: ""
}
