/*
 * Wraps the loan product list read from the JSON key "products".
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class ProductsResponseData(
    @SerializedName("products")
    val products: List<LoanProductDto> = emptyList()
)
