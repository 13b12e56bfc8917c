/*
 * Shared game widgets used by the screens: the glossy pill button, the ribbon dialog, the screen
 * header with a back button, currency pills, outlined text and the hero emblem.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.theme.CartoonOutline
import com.example.ui.theme.CoralPrimaryBorder
import com.example.ui.theme.CoralPrimaryBottom
import com.example.ui.theme.CoralPrimaryTop
import com.example.ui.theme.CreamBg
import com.example.ui.theme.CreamBorder
import com.example.ui.theme.DisplayBubbleFontFamily
import com.example.ui.theme.HeaderBlueBottom
import com.example.ui.theme.HeaderBlueTop
import com.example.ui.theme.NunitoFontFamily

/** A rounded button with a two-colour fill; when disabled it is dimmed and ignores taps. */
@Composable
fun GlossyPillButton(
    text: String,
    topColor: Color,
    bottomColor: Color,
    borderColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 52.dp,
    fontSize: TextUnit = 18.sp,
    enabled: Boolean = true,
    showAdBadge: Boolean = false,
    textColor: Color = Color.White,
    uppercase: Boolean = true,
    horizontalPadding: Dp = 24.dp,
    contentBeforeText: (@Composable () -> Unit)? = null,
    shimmer: Boolean = false,
    showShine: Boolean = false,
) {
    val shape = RoundedCornerShape(height / 2)
    Box(
        modifier = modifier
            .height(height)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(topColor, bottomColor)))
            .border(2.dp, borderColor, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = horizontalPadding),
        contentAlignment = Alignment.Center
    ) {
        if (shimmer || showShine) {
            Box(Modifier.fillMaxWidth().height(height / 3).align(Alignment.TopCenter).background(Color.White.copy(alpha = 0.25f)))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            if (contentBeforeText != null) {
                contentBeforeText()
                Spacer(Modifier.width(6.dp))
            }
            Text(
                text = if (uppercase) text.uppercase() else text,
                color = textColor,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                fontFamily = DisplayBubbleFontFamily,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
            if (showAdBadge) {
                Spacer(Modifier.width(6.dp))
                Text(
                    "AD",
                    color = Color.Black,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Color(0xFFFFD54F)).padding(horizontal = 5.dp)
                )
            }
        }
    }
}

/**
 * A modal card with a ribbon title, an optional subtitle and close button, and the caller's
 * content below.
 */
@Composable
fun GameRibbonDialog(
    title: String,
    onDismiss: () -> Unit,
    subtitle: String? = null,
    showCloseButton: Boolean = false,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    ribbonColor: Color = HeaderBlueTop,
    buttonTop: Color = CoralPrimaryTop,
    buttonBottom: Color = CoralPrimaryBottom,
    buttonBorder: Color = CoralPrimaryBorder,
    content: @Composable ColumnScope.() -> Unit
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = dismissOnBackPress, dismissOnClickOutside = dismissOnClickOutside)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(CreamBg)
                .border(3.dp, CartoonOutline, RoundedCornerShape(24.dp)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(Modifier.fillMaxWidth().background(ribbonColor).padding(vertical = 12.dp, horizontal = 44.dp), contentAlignment = Alignment.Center) {
                Text(title, color = Color.White, fontSize = 20.sp, fontFamily = DisplayBubbleFontFamily, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
            if (showCloseButton) {
                Box(Modifier.fillMaxWidth().padding(end = 10.dp, top = 4.dp), contentAlignment = Alignment.CenterEnd) {
                    GlossyPillButton("X", buttonTop, buttonBottom, buttonBorder, onDismiss, height = 34.dp, fontSize = 14.sp, horizontalPadding = 12.dp)
                }
            }
            if (subtitle != null) {
                Text(subtitle, color = CartoonOutline, fontSize = 15.sp, fontFamily = NunitoFontFamily, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            }
            Column(Modifier.fillMaxWidth().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally, content = content)
        }
    }
}

/** The blue bar at the top of a screen, with a back button and the title. */
@Composable
fun GlossyTopHeader(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(HeaderBlueTop, HeaderBlueBottom)))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        GlossyPillButton("<", CoralPrimaryTop, CoralPrimaryBottom, CoralPrimaryBorder, onBack, height = 40.dp, fontSize = 18.sp, horizontalPadding = 14.dp)
        Spacer(Modifier.width(12.dp))
        OutlinedGameText(title, fontSize = 22.sp)
    }
}

/** A rounded balance pill: icon, amount and, when showAdd is on, a plus that calls onAdd. */
@Composable
fun CurrencyPill(
    text: String,
    icon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    showAdd: Boolean = false,
    compact: Boolean = false,
    onAdd: (() -> Unit)? = null
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0xCC0D1B3E))
            .border(1.5.dp, CreamBorder, RoundedCornerShape(50))
            .padding(horizontal = if (compact) 8.dp else 12.dp, vertical = if (compact) 4.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon()
        Spacer(Modifier.width(6.dp))
        Text(text, color = Color.White, fontSize = if (compact) 14.sp else 16.sp, fontFamily = DisplayBubbleFontFamily, fontWeight = FontWeight.Bold, maxLines = 1)
        if (showAdd && onAdd != null) {
            Spacer(Modifier.width(6.dp))
            Text("+", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.clip(CircleShape).background(Color(0xFF2E7D32)).clickable(onClick = onAdd).padding(horizontal = 6.dp))
        }
    }
}

/** Game-style text with a dark outline drawn as a shadow around it. */
@Composable
fun OutlinedGameText(
    text: String,
    fontSize: TextUnit = 18.sp,
    color: Color = Color.White,
    outlineColor: Color = CartoonOutline,
    outlineWidth: Float = 3f
) {
    Text(
        text = text,
        style = TextStyle(
            color = color,
            fontSize = fontSize,
            fontFamily = DisplayBubbleFontFamily,
            fontWeight = FontWeight.Bold,
            shadow = Shadow(color = outlineColor, blurRadius = outlineWidth)
        )
    )
}

/** The game's emblem: a plain placeholder shape, drawn lighter on dark backgrounds. */
@Composable
fun ArrowDashHeroEmblem(modifier: Modifier = Modifier, isDarkTheme: Boolean = false) {
    Box(modifier.size(220.dp).clip(CircleShape).background(if (isDarkTheme) Color.White else HeaderBlueTop))
}
