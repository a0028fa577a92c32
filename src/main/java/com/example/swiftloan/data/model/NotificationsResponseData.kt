/*
 * Payload pairing an unread count with the notification list, defaulting to zero and empty.
 */
package com.example.swiftloan.data.model

import com.google.gson.annotations.SerializedName

data class NotificationsResponseData(
    @SerializedName("unread_count") val unreadCount: Int = 0,
    @SerializedName("notifications") val notifications: List<NotificationDto> = emptyList()
)
