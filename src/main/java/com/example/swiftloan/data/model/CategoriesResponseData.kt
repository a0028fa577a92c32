package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Data payload that wraps the list of loan categories.
 */
data class CategoriesResponseData(
    @SerializedName("categories") val categories: List<LoanCategoryDto> = emptyList()
)
