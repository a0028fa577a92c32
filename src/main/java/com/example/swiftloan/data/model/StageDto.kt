/*
 * One progress stage from JSON; every field defaults, so missing keys yield an empty, incomplete
 * stage.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class StageDto(
    @SerializedName("stage")     val stage: String = "",
    @SerializedName("label")     val label: String = "",
    @SerializedName("completed") val completed: Boolean = false
)
