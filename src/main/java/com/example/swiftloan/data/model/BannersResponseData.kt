/*
 * Wraps the banner list, which is empty when the key is missing.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class BannersResponseData(
    @SerializedName("banners")
    val banners: List<BannerDto> = emptyList()
)
