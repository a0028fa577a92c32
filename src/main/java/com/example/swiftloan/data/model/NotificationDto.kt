/*
 * One notification as Gson maps it from JSON; is_read arrives as an integer flag rather than a
 * boolean, and created_at stays an unparsed string.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class NotificationDto(
    @SerializedName("notification_id") val notificationId: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("message") val message: String = "",
    @SerializedName("sent_via") val sentVia: String? = null,
    @SerializedName("is_read") val isRead: Int = 0,
    @SerializedName("created_at") val createdAt: String = ""
)
