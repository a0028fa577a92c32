/*
 * Sends the chosen branch code as a JSON body under branch_code.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class AssignBranchRequest(
    @SerializedName("branch_code")
    val branchCode: String
)
