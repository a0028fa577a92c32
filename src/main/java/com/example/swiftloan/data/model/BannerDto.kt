/*
 * Describes one banner from JSON: its title, description, image address and the page it leads to.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Without these keys, the target page falls back to apply and the status to Active.
 */
data class BannerDto(
    @SerializedName("banner_id")
    val bannerId: Int = 0,

    @SerializedName("title")
    val title: String = "",

    @SerializedName("description")
    val description: String? = null,

    @SerializedName("image_url")
    val imageUrl: String = "",

    @SerializedName("target_page")
    val targetPage: String? = "apply",

    @SerializedName("status")
    val status: String? = "Active"
)
