/*
 * Builds one fixed light Material 3 colour scheme from the palette constants. It then wraps
 * content in MaterialTheme with that scheme and Typography.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Any role not set here keeps the default from lightColorScheme.
 */
private val ArrowDashColorScheme = lightColorScheme(
    primary = HeaderBlueBottom,
    onPrimary = Color.White,
    secondary = GlossyGreenBottom,
    onSecondary = Color.White,
    tertiary = GlossyOrangeBottom,
    background = CreamBg,
    onBackground = DarkInk,
    surface = CreamCardBg,
    onSurface = DarkInk,
    surfaceVariant = BrandSoftTint,
    onSurfaceVariant = MutedSlateText
)

@Composable
fun MyApplicationTheme(
    content: @Composable () -> Unit
) {
    // No shapes argument is passed, so MaterialTheme's default shapes apply.
    MaterialTheme(
        colorScheme = ArrowDashColorScheme,
        typography = Typography,
        content = content
    )
}
