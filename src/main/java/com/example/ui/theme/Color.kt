/*
 * Defines the app's shared palette as top-level Compose Color constants. Most are grouped as
 * gradient top and bottom stops with a border shade, alongside single accents. Theme.kt maps
 * several of them onto Material colour roles.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each literal is a 32-bit ARGB value; the leading FF byte makes the colour fully opaque.
 */
val SkyDeepTop = Color(0xFF063B3D)
val SkyMidBlue = Color(0xFF0A5C5E)
val SkyBrightBottom = Color(0xFF10847E)

/**
 * Theme.kt uses CreamBg as the Material background and CreamCardBg as the surface.
 */
val CreamBg = Color(0xFFECF6F4)
val CreamCardBg = Color(0xFFFFFFFF)
val CreamWarmAlt = Color(0xFFDDF0EC)
val CreamBorder = Color(0xFFB5DDD4)

/**
 * HeaderBlueBottom becomes the primary colour in Theme.kt, with white content on it.
 */
val HeaderBlueTop = Color(0xFF157A75)
val HeaderBlueBottom = Color(0xFF0B4F54)
val BrandIndigoBorder = Color(0xFF062E35)
val BrandPillBg = Color(0xFF116D6B)

/**
 * This is the surfaceVariant colour in Theme.kt.
 */
val BrandSoftTint = Color(0xFFDDF5F0)

val ShopDeepTeal = Color(0xFF1A1846)
val ShopMidTeal = Color(0xFF2F2873)

/**
 * DarkInk is used for onBackground and onSurface, and MutedSlateText for onSurfaceVariant.
 */
val DarkInk = Color(0xFF0D2B33)
val MutedSlateText = Color(0xFF4F7278)

val CartoonOutline = Color(0xFF092329)

val GlossyGreenTop = Color(0xFF66F428)
/**
 * This bottom stop doubles as the theme's secondary colour.
 */
val GlossyGreenBottom = Color(0xFF14A823)
val GlossyGreenBorder = Color(0xFF096612)

val GlossyBlueTop = Color(0xFF28D7FF)
val GlossyBlueBottom = Color(0xFF0088E8)
val GlossyBlueBorder = Color(0xFF005299)

val GlossyOrangeTop = Color(0xFFFFCA28)
/**
 * This bottom stop doubles as the theme's tertiary colour.
 */
val GlossyOrangeBottom = Color(0xFFEF6C00)
val GlossyOrangeBorder = Color(0xFFA64300)

/**
 * The gold set has only two stops and no matching border constant.
 */
val GlossyGoldTop = Color(0xFFFFDF4D)
val GlossyGoldBottom = Color(0xFFF09600)

val CoralPrimaryTop = Color(0xFFFF647F)
val CoralPrimaryBottom = Color(0xFFD91E48)
val CoralPrimaryBorder = Color(0xFF8C0B2A)

val SoftBluePillTop = Color(0xFFE7F7F4)
val SoftBluePillBottom = Color(0xFFCBEBE4)
val SoftBluePillBorder = Color(0xFF7EC5B8)

val TealAvatar = Color(0xFF0D8E84)

val GoldRing = Color(0xFFFFB703)

val CashGreen = Color(0xFF139E41)

val DiamondCyan = Color(0xFF00B4F5)

val HeartRed = Color(0xFFFF3652)

val AwningCoral = Color(0xFFFF596C)
val AwningCream = Color(0xFFFFF4E3)

val JazzCashAccent = Color(0xFFC8102E)
val EasypaisaAccent = Color(0xFF00A859)

val ArenaFrameDark = Color(0xFF114652)
val ArenaBedCream = Color(0xFFE0F2EE)
val ArenaCellSlot = Color(0xFFC4E3DC)

/**
 * There are six Pairs of two shades each. Indexing past the sixth entry throws
 * IndexOutOfBoundsException, so a cycling index must wrap by size.
 */
val ArrowColors = listOf(
    Color(0xFFFF576D) to Color(0xFFC41432),
    Color(0xFF27D6FF) to Color(0xFF0078D4),
    Color(0xFF5CEF32) to Color(0xFF149408),
    Color(0xFFFFC72C) to Color(0xFFDD6B00),
    Color(0xFFC364FF) to Color(0xFF6E1CD0),
    Color(0xFFFF833B) to Color(0xFFC93D04)
)
