package com.example.swiftloan.ui.theme

// camelCase spellings of Color.kt. They live in their own file because `PrimaryNavy` and
// `primaryNavy` in one file would compile to the same JVM getter.

val primaryNavy = PrimaryNavy
val primaryBlue = PrimaryBlue
val primaryContainer = PrimaryContainer
val emeraldGreen = EmeraldGreen
val emeraldContainer = EmeraldContainer
val amberGold = AmberGold
val errorRed = ErrorRed
val errorContainer = ErrorContainer
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textMuted = TextMuted
val borderGray = BorderGray
val surfaceCard = SurfaceCard
val surfaceSecondary = SurfaceSecondary
val backgroundLight = BackgroundLight
