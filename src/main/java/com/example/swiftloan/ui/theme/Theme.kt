/*
 * Wraps content in MaterialTheme with one light color scheme built from the Color.kt palette.
 * There is no dark or dynamic scheme, so every call gets the same colors.
 */
package com.example.swiftloan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles left unset here, such as tertiary and onError, keep lightColorScheme's defaults.
 */
private val LightColors = lightColorScheme(
    primary = PrimaryNavy,
    onPrimary = SurfaceCard,
    primaryContainer = PrimaryContainer,
    onPrimaryContainer = PrimaryNavy,
    secondary = PrimaryBlue,
    onSecondary = SurfaceCard,
    background = BackgroundLight,
    onBackground = TextPrimary,
    surface = SurfaceCard,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceSecondary,
    onSurfaceVariant = TextSecondary,
    outline = BorderGray,
    error = ErrorRed,
    errorContainer = ErrorContainer
)

@Composable
fun SwiftLoanTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
