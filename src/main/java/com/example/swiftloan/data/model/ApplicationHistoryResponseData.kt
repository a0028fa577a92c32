/*
 * Gson payload wrapping a list of application records under "applications".
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class ApplicationHistoryResponseData(
    @SerializedName("applications") val applications: List<ApplicationDetailDto> = emptyList()
)
