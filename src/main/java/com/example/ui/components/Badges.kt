/*
 * Placeholder icon badges: each is one solid shape in its own colour, sized by the caller.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

@Composable
private fun SolidBadge(modifier: Modifier, color: Color, shape: Shape) {
    Box(modifier.clip(shape).background(color))
}

@Composable fun CashIconBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFF43A047), RoundedCornerShape(25))
@Composable fun DiamondIconBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFF00BCD4), CutCornerShape(50))
@Composable fun TicketIconBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFFFF9800), CutCornerShape(20))
@Composable fun HeartIconBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFFE53935), CircleShape)
@Composable fun ChestIconBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFF8D6E63), RoundedCornerShape(15))
@Composable fun SafeVaultBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFF546E7A), RoundedCornerShape(10))
@Composable fun StarTaskBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFFFFD600), CutCornerShape(35))
@Composable fun ClockTaskBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFF3949AB), CircleShape)
@Composable fun PotionTaskBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFF8E24AA), RoundedCornerShape(40))
@Composable fun TvAdTaskBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFF212121), RoundedCornerShape(12))
@Composable fun TaskClipboardBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFFA1887F), RoundedCornerShape(8))
@Composable fun ShopStallBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFFFF7043), RoundedCornerShape(30))
@Composable fun InvitePeopleBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFF1E88E5), CircleShape)
@Composable fun MailEnvelopeBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFFF5F5F5), RoundedCornerShape(6))
@Composable fun GamerAvatarBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFF26A69A), CircleShape)
@Composable fun MagicWandBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFFAB47BC), CutCornerShape(25))
@Composable fun MagicBroomBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFFC0CA33), RoundedCornerShape(20))
@Composable fun JazzCashBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFFD32F2F), RoundedCornerShape(20))
@Composable fun EasypaisaBadge(modifier: Modifier = Modifier) = SolidBadge(modifier, Color(0xFF2E7D32), RoundedCornerShape(20))
