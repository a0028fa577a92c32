/*
 * Wraps past branch change requests, which default to an empty list.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class BranchChangeHistoryData(
    @SerializedName("requests")
    val requests: List<BranchChangeRequestItemDto> = emptyList()
)
