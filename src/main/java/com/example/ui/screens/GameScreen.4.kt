/*
 * Draws a clickable booster tile in Compose: a 48dp teal rounded row holding caller-supplied
 * leading content and a one-line label, with an optional ad badge over its top-right corner. The
 * outer Box stacks the badge over the row, so the badge can overlap the row's edge. All state
 * arrives through parameters, and the tile keeps nothing between recompositions.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CoralPrimaryBottom
import com.example.ui.theme.DisplayBubbleFontFamily

/**
 * Private, so only this file can use it; the click callback fires for taps anywhere inside the
 * outer box.
 */
@Composable
private fun BoosterImageTile(
    // Label shown next to the leading content inside the tile.
    label: String,
    // Drives the Ad badge overlay at the tile's top-right.
    showAdBadge: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    // Leading composable inside the tile, defined by the caller.
    badgeContent: @Composable () -> Unit,
) {
    // Clickable comes before padding, so the 2dp margin is part of the tap area; the minimum
    // interactive size keeps the touch target large enough even if the caller's modifier is
    // smaller.
    Box(modifier = modifier.minimumInteractiveComponentSize().clickable { onClick() }.padding(2.dp), contentAlignment = Alignment.TopStart) {
        // Modifier order matters: shadow before clip keeps the shadow outside the rounded shape,
        // clip before background rounds the gradient, and the border is drawn over the gradient.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .shadow(4.dp, RoundedCornerShape(16.dp))
                    .clip(RoundedCornerShape(16.dp))
                    // 0xFF19757D → 0xFF0E4A50 teal gradient with a light teal border.
                    .background(Brush.verticalGradient(listOf(Color(0xFF19757D), Color(0xFF0E4A50)))).border(1.5.dp, Color(0xFF4CE5D3), RoundedCornerShape(16.dp)).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Called before the spacer and label, so it sits left of the text, and the centered
            // arrangement centers the pair.
            badgeContent()
            Spacer(modifier = Modifier.width(5.dp))
            // Single-line label in the display bubble font.
            Text(text = label, color = Color.White, fontSize = 13.sp, fontFamily = DisplayBubbleFontFamily, maxLines = 1)
        }
        // Ad badge: a video-camera glyph on a small coral pill at the top-right corner.
        if (showAdBadge) {
            // The offset moves the badge 3dp right and 4dp up past the corner without changing the
            // outer box's measured size.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 3.dp, y = (-4).dp)
                        .size(20.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(CoralPrimaryBottom)
                        .border(1.5.dp, Color.White, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The "Ad" content description lets screen readers announce the badge; the 11dp
                // icon stays centered within the 20dp pill.
                Icon(
                    imageVector = Icons.Default.Videocam,
                    contentDescription = "Ad",
                    modifier = Modifier.size(11.dp),
                    tint = Color.White,
                )
            }
        }
    }
}
