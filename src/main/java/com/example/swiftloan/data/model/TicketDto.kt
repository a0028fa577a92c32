/*
 * One support ticket parsed from JSON, with defaults filling any absent keys.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

/**
 * Absent ticket_id reads as 0, status as "In Process" and category as "General Inquiry"; customer,
 * branch and creation time may be null.
 */
data class TicketDto(
    @SerializedName("ticket_id") val ticketId: Int = 0,
    @SerializedName("customer_id") val customerId: String? = null,
    @SerializedName("branch_code") val branchCode: String? = null,
    @SerializedName("subject") val subject: String = "",
    @SerializedName("message") val message: String = "",
    @SerializedName("category") val category: String? = "General Inquiry",
    @SerializedName("status") val status: String = "In Process",
    @SerializedName("created_at") val createdAt: String? = null
)
