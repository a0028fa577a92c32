package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Data payload describing the branches matched at one hierarchy level.
 */
data class BranchHierarchyData(
    @SerializedName("level") val level: String? = null,
    @SerializedName("matched_by") val matchedBy: String? = null,
    @SerializedName("matched_value") val matchedValue: String? = null,
    @SerializedName("count") val count: Int = 0,
    @SerializedName("multiple") val multiple: Boolean = false,
    @SerializedName("branches") val branches: List<BranchDto> = emptyList()
)
