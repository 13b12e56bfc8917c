/*
 * Lays out the match bonus dialog body as children of a caller-supplied Column: a description, a
 * row of reward cards, a bonus button and a give-up link, in that order top to bottom. The layout
 * keeps no state. Values come from the UiStrings and reward arguments, and taps go straight to the
 * onGetBonus and onGiveUp callbacks. Whether ticketReward is above zero picks between two layouts:
 * a third ticket card with tighter spacing, 50dp icons and 14.5sp amounts, or two cards with 12dp
 * spacing, 64dp icons and 17sp amounts.
 */
package com.example.ui.screens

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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.CashIconBadge
import com.example.ui.components.DiamondIconBadge
import com.example.ui.components.TicketIconBadge
import com.example.ui.theme.CoralPrimaryBottom
import com.example.ui.theme.DarkInk
import com.example.ui.theme.DisplayBubbleFontFamily
import com.example.ui.theme.GlossyGreenBorder
import com.example.ui.theme.GlossyGreenBottom
import com.example.ui.theme.GlossyGreenTop
import com.example.ui.theme.GlossyOrangeBottom
import com.example.ui.theme.GoldRing
import com.example.ui.theme.HeaderBlueTop
import com.example.ui.theme.MutedSlateText
import com.example.ui.theme.NunitoFontFamily
import com.example.ui.theme.UiStrings
import java.util.Locale

// Content of the match bonus ribbon dialog: the reward cards, the bonus
// button and the give-up link.
@Composable
private fun ColumnScope.MatchBonusRibbonDialogContent(
    strings: UiStrings,
    cashReward: Double,
    diamondReward: Int,
    ticketReward: Int,
    onGetBonus: () -> Unit,
    onGiveUp: () -> Unit
) {
    // Header reward note
    Text(
        text = strings.dashBonusDesc,
        color = DarkInk,
        fontSize = 13.5.sp,
        fontFamily = NunitoFontFamily,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center,
        lineHeight = 18.sp
    )

    // The 16dp gap separates the description from the card row; the gaps later on are 18dp before
    // the button and 10dp before the link.
    Spacer(Modifier.height(16.dp))

    // Prize cards; spacing and icons shrink when the ticket card is shown.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(if (ticketReward > 0) 8.dp else 12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Cash card
        Column(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFFE3F4DC))
                .border(1.5.dp, Color(0xFFBFE2B2), RoundedCornerShape(18.dp))
                .padding(horizontal = 6.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The icon size follows the ticket-card rule, so all three icons are 50dp when tickets
            // are shown and both icons are 64dp otherwise.
            CashIconBadge(modifier = Modifier.size(if (ticketReward > 0) 50.dp else 64.dp))
            Spacer(Modifier.height(8.dp))
            // Locale.US fixes the decimal separator as a dot whatever the device locale, and %.2f
            // always prints two decimals, so a cashReward of 12.5 shows as "+Rs12.50".
            Text(
                text = "+Rs" + String.format(Locale.US, "%.2f", cashReward),
                color = DarkInk,
                fontSize = if (ticketReward > 0) 14.5.sp else 17.sp,
                fontFamily = DisplayBubbleFontFamily,
                maxLines = 1
            )
        }

        // Diamond card with "Up to" badge
        Box(modifier = Modifier.weight(1f)) {
            // The Box takes the weighted slot, and this Column fills its width so the card has the
            // same width as the cash card. The badge is declared later in the same Box, so it
            // draws on top of the card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFF6E3F7))
                    .border(1.5.dp, Color(0xFFE0BEE5), RoundedCornerShape(18.dp))
                    .padding(horizontal = 6.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // This uses the same size switch as the cash icon, so the two icons stay equal in
                // both layouts.
                DiamondIconBadge(modifier = Modifier.size(if (ticketReward > 0) 50.dp else 64.dp))
                Spacer(Modifier.height(8.dp))
                // The amount is concatenated as a plain integer with no decimal formatting, so 50
                // shows as "+Rs50".
                Text(
                    text = "+Rs" + diamondReward,
                    color = HeaderBlueTop,
                    fontSize = if (ticketReward > 0) 14.5.sp else 17.sp,
                    fontFamily = DisplayBubbleFontFamily,
                    maxLines = 1
                )
            }
            // "Up to" badge in top-right corner
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-6).dp, y = (-6).dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(CoralPrimaryBottom)
                    .border(1.dp, Color.White, RoundedCornerShape(8.dp))
                    .padding(horizontal = 7.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The badge is aligned TopEnd and offset by -6dp on both axes, which shifts it
                // left and lifts it 6dp above the card's top edge, so the label overlaps the
                // corner.
                Text(
                    text = strings.upToBadge,
                    color = Color.White,
                    fontSize = 9.5.sp,
                    fontFamily = DisplayBubbleFontFamily
                )
            }
        }

        // A zero or negative ticketReward leaves this card out, and each of the two remaining
        // weight(1f) cards gets half the row instead of a third.
        if (ticketReward > 0) {
            // Ticket card, only shown when a ticket reward is available
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFFFF1D6))
                    .border(1.5.dp, GoldRing, RoundedCornerShape(18.dp))
                    .padding(horizontal = 6.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The size is fixed at 50dp because this branch only runs in the three-card
                // layout, where the other icons are also 50dp.
                TicketIconBadge(modifier = Modifier.size(50.dp))
                Spacer(Modifier.height(8.dp))
                // The template prints just the count with a plus sign, so 3 shows as "+3", with no
                // currency prefix.
                Text(
                    text = "+$ticketReward",
                    color = GlossyOrangeBottom,
                    fontSize = 14.5.sp,
                    fontFamily = DisplayBubbleFontFamily,
                    maxLines = 1
                )
            }
        }
    }

    // The 18dp gap separates the card row from the bonus button.
    Spacer(Modifier.height(18.dp))

    // Watch Ad → Get Bonus button
    Box(
        modifier = Modifier.fillMaxWidth(0.78f),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters here. The top padding comes first, pushing the visible button 8dp
        // down inside its Box and leaving room for the badge. The shadow comes before the clip so
        // it is drawn with the rounded outline rather than being clipped. The clip comes before
        // the background so the gradient takes the 26dp corners. The clickable area therefore
        // covers the 52dp pill but not the 8dp strip above it.
        Row(
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .height(52.dp)
                .shadow(elevation = 6.dp, shape = RoundedCornerShape(26.dp))
                .clip(RoundedCornerShape(26.dp))
                .background(
                    Brush.verticalGradient(
                        colors = listOf(GlossyGreenTop, GlossyGreenBottom)
                    )
                )
                .border(2.dp, GlossyGreenBorder, RoundedCornerShape(26.dp))
                .clickable { onGetBonus() }
                .testTag("match_bonus_get_button"),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon gets the same white tint as the label so it matches the gradient button.
            Icon(
                imageVector = Icons.Default.Videocam,
                contentDescription = "Watch Ad",
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
            // The 8dp spacer keeps the icon and label apart while Arrangement.Center keeps them
            // centred as a pair.
            Spacer(Modifier.width(8.dp))
            // The label follows the icon in the Row, so together they read as a video icon then
            // the bonus text.
            Text(
                text = strings.getBonus,
                color = Color.White,
                fontSize = 19.sp,
                fontFamily = DisplayBubbleFontFamily
            )
        }
        // Double bonus badge attached to button
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = (-10).dp, y = (-2).dp)
                .clip(RoundedCornerShape(8.dp))
                .background(CoralPrimaryBottom)
                .border(1.dp, Color.White, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // This badge is declared after the Row, so it draws over the button. It is offset only
            // 2dp up from the Box top while the button starts 8dp down, so the badge straddles the
            // button's top edge near its right end.
            Text(
                text = strings.double20Badge,
                color = Color.White,
                fontSize = 10.sp,
                fontFamily = DisplayBubbleFontFamily
            )
        }
    }

    // The 10dp gap separates the bonus button from the give-up link.
    Spacer(Modifier.height(10.dp))

    // Give Up link
    Text(
        text = strings.giveUp,
        color = MutedSlateText,
        fontSize = 14.sp,
        fontFamily = DisplayBubbleFontFamily,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier
            .clickable { onGiveUp() }
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .testTag("match_bonus_give_up")
    )
}
