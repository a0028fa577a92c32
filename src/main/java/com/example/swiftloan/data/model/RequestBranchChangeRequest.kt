/*
 * JSON body for a branch change by pincode; reason defaults to "Customer Relocation" and the
 * requested branch code may stay null.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class RequestBranchChangeRequest(
    @SerializedName("pincode") val pincode: String,
    @SerializedName("reason") val reason: String = "Customer Relocation",
    @SerializedName("requested_branch_code") val requestedBranchCode: String? = null
)
