package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request body to create a new support ticket.
 */
data class CreateTicketRequest(
    @SerializedName("customer_id") val customerId: String? = null,
    @SerializedName("subject") val subject: String,
    @SerializedName("message") val message: String,
    @SerializedName("category") val category: String = "General Inquiry"
)
