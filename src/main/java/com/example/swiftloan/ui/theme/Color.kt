/*
 * Defines the app's fixed palette as Compose colors. Theme.kt maps most of them onto Material
 * color roles, and ColorAliases.kt re-exports them under camelCase names.
 */
package com.example.swiftloan.ui.theme

import androidx.compose.ui.graphics.Color

val PrimaryNavy = Color(0xFF0B2A5B)
val PrimaryBlue = Color(0xFF1E63D6)
val PrimaryContainer = Color(0xFFE3ECFB)

/**
 * None of these is mapped into LightColors in Theme.kt, so MaterialTheme.colorScheme never returns
 * them. ColorAliases.kt has no camelCase AmberContainer.
 */
val EmeraldGreen = Color(0xFF059669)
val EmeraldContainer = Color(0xFFD1FAE5)
val AmberGold = Color(0xFFD97706)
val AmberContainer = Color(0xFFFEF3C7)
val ErrorRed = Color(0xFFDC2626)
val ErrorContainer = Color(0xFFFEE2E2)

val TextPrimary = Color(0xFF111827)
val TextSecondary = Color(0xFF4B5563)
val TextMuted = Color(0xFF9CA3AF)
val BorderGray = Color(0xFFE5E7EB)

val SurfaceCard = Color(0xFFFFFFFF)
val SurfaceSecondary = Color(0xFFF1F5F9)
val BackgroundLight = Color(0xFFF5F7FB)
