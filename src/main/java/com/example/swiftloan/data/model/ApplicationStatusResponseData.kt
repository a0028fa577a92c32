/*
 * Pairs one application, possibly null, with its stages; absent stages become empty.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class ApplicationStatusResponseData(
    @SerializedName("application") val application: ApplicationDetailDto? = null,
    @SerializedName("stages") val stages: List<StageDto> = emptyList()
)
