/*
 * Holds a branch change result decoded from snake_case JSON keys, with current and requested
 * branches nested as BranchDto; every field but status is nullable.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class BranchChangeResponseData(
    @SerializedName("request_id")
    val requestId: Int? = null,
    @SerializedName("customer_id")
    val customerId: String? = null,
    @SerializedName("pincode")
    val pincode: String? = null,
    @SerializedName("current_branch")
    val currentBranch: BranchDto? = null,
    @SerializedName("requested_branch")
    val requestedBranch: BranchDto? = null,
    @SerializedName("status")
    val status: String = "Pending"
)
