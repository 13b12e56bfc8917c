/*
 * Text styles and the two font families that the screens name. The font files are copies of
 * DejaVu Sans from this machine, stored under the given names (no Nunito or bubble font ships here).
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

val NunitoFontFamily = FontFamily(
    Font("font/nunito_regular.ttf", FontWeight.Normal),
    Font("font/nunito_bold.ttf", FontWeight.Bold)
)

val DisplayBubbleFontFamily = FontFamily(Font("font/display_bubble.ttf", FontWeight.Normal))

val Typography = Typography()
