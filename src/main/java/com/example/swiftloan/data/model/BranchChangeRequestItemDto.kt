/*
 * Holds one branch change request decoded from snake_case JSON keys, and sorts its status text
 * into pending, approved or rejected by case-insensitive matching. Strings default to empty or
 * null, and status defaults to "Pending".
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class BranchChangeRequestItemDto(
    @SerializedName("request_id")
    val requestId: Int = 0,
    @SerializedName("customer_id")
    val customerId: String = "",
    @SerializedName("current_branch_code")
    val currentBranchCode: String = "",
    @SerializedName("requested_branch_code")
    val requestedBranchCode: String = "",
    @SerializedName("current_branch_name")
    val currentBranchName: String? = null,
    @SerializedName("requested_branch_name")
    val requestedBranchName: String? = null,
    @SerializedName("requested_branch_address")
    val requestedBranchAddress: String? = null,
    @SerializedName("pincode")
    val pincode: String? = null,
    @SerializedName("reason")
    val reason: String? = null,
    @SerializedName("status")
    val status: String = "Pending",
    @SerializedName("admin_message")
    val adminMessage: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null
) {
    /**
     * A status differing only in letter case, such as "PENDING", still matches; a status outside
     * the known values makes all three checks return false.
     */
    fun isPending(): Boolean = status.equals("Pending", ignoreCase = true)
    // Both "Accepted" and "Approved" count as approved.
    fun isApproved(): Boolean = status.equals("Accepted", ignoreCase = true) ||
        status.equals("Approved", ignoreCase = true)
    /**
     * Only "Rejected", in any letter case, returns true here.
     */
    fun isRejected(): Boolean = status.equals("Rejected", ignoreCase = true)
}
