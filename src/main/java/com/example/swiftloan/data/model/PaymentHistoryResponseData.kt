/*
 * Wraps the payment history records; an absent payments key leaves an empty list.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class PaymentHistoryResponseData(
    @SerializedName("payments")
    val payments: List<PaymentRecordDto> = emptyList()
)
