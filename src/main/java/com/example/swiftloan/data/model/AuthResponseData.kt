/*
 * Holds an authentication reply: a token with its expiry, the customer, and whether a branch must
 * still be chosen from the offered list.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class AuthResponseData(
    @SerializedName("auth_token")
    val authToken: String? = null,

    @SerializedName("expires_at")
    val expiresAt: String? = null,

    @SerializedName("branch_selection_required")
    val branchSelectionRequired: Boolean = false,

    @SerializedName("available_branches")
    val availableBranches: List<BranchDto> = emptyList(),

    @SerializedName("customer")
    val customer: CustomerDto? = null
)
