/*
 * Wraps the tickets array; an absent key gives an empty list.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class TicketsResponseData(
    @SerializedName("tickets") val tickets: List<TicketDto> = emptyList()
)
