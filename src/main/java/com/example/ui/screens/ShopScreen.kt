/*
 * Renders a ticket-redemption shop: a header with a back action, a balance card with the current
 * ticket count and an earn-more button, then a two-column grid of six fixed offers. The offer list
 * is rebuilt on each composition from localized strings, split into pairs, and each pair becomes
 * one lazy row of VaultOfferGridCard. The screen holds no state of its own: the ticket count and
 * the once-only lock come in as parameters. A card's redeem tap sends its ticket cost, reward
 * value and once-only flag up through onRedeem.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.CashIconBadge
import com.example.ui.components.ChestIconBadge
import com.example.ui.components.GlossyPillButton
import com.example.ui.components.GlossyTopHeader
import com.example.ui.components.SafeVaultBadge
import com.example.ui.components.TicketIconBadge
import com.example.ui.theme.appStrings
import com.example.ui.theme.CashGreen
import com.example.ui.theme.CoralPrimaryBottom
import com.example.ui.theme.DisplayBubbleFontFamily
import com.example.ui.theme.GlossyBlueBorder
import com.example.ui.theme.GlossyBlueBottom
import com.example.ui.theme.GlossyBlueTop
import com.example.ui.theme.GlossyGoldTop
import com.example.ui.theme.GlossyOrangeBorder
import com.example.ui.theme.GlossyOrangeBottom
import com.example.ui.theme.GlossyOrangeTop
import com.example.ui.theme.GoldRing
import com.example.ui.theme.ShopDeepTeal
import com.example.ui.theme.ShopMidTeal

@Composable
fun ShopScreen(
    tickets: Int,
    redeemedOnceOffer: Boolean,
    onBack: () -> Unit,
    onGetMoreTickets: () -> Unit,
    onRedeem: (ticketCost: Int, rewardValue: Double, isOnce: Boolean) -> Unit,
) {
    // The system back gesture goes to the same onBack callback as the header's back arrow, so both
    // ways out run the caller's navigation.
    BackHandler { onBack() }
    // These strings supply the offer titles, the badges and the card labels used below.
    val ui = appStrings()
    // The display text such as "Rs2.37k" is written by hand and is not derived from the Double
    // beside it, so both must be changed together. Only the first entry passes the trailing true,
    // which sets isOnce. The ids 1 to 6 also pick each card's icon and test tag. Worked numbers:
    // offers 2 to 6 each give 25 per ticket (4_750.0 / 190 = 25), while the starter gives 2_370.0
    // / 100 = 23.7.
    val offers = listOf(
        ShopOffer(1, ui.offerStarterPack, "Rs2.37k", 2_370.0, 100, ui.onceOnlyBadge, CoralPrimaryBottom, true),
        ShopOffer(2, ui.offerSilverBundle, "Rs4.75k", 4_750.0, 190, ui.off5Badge, CashGreen),
        ShopOffer(3, ui.offerEmeraldChest, "Rs9.5k", 9_500.0, 380, ui.off5Badge, CashGreen),
        ShopOffer(4, ui.offerRoyalChest, "Rs14.25k", 14_250.0, 570, ui.off5Badge, CashGreen),
        ShopOffer(5, ui.offerGoldVault, "Rs19k", 19_000.0, 760, ui.off5Badge, GlossyOrangeBottom),
        ShopOffer(6, ui.offerGrandVault, "Rs23.75k", 23_750.0, 950, ui.off10Badge, GlossyOrangeBottom),
    )
    // chunked(2) turns the six offers into three rows of two. With an odd count, the last row
    // would hold one card, and its weight(1f) would stretch that card across the full width.
    val rows = offers.chunked(2)

    // navigationBarsPadding keeps the list's bottom clear of the system navigation bar.
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(ShopDeepTeal, ShopMidTeal)))
            .navigationBarsPadding(),
    ) {
        GlossyTopHeader(title = ui.treasureVaultTitle, onBack = onBack)
        // The list's first item is the balance card, and each later item is one row of offer
        // cards.
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
            contentPadding = PaddingValues(top = 14.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                // This card shows the balance passed in as tickets and offers the way to earn
                // more.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .shadow(8.dp, RoundedCornerShape(22.dp))
                        .clip(RoundedCornerShape(22.dp))
                        .background(
                            Brush.horizontalGradient(
                                listOf(Color(0xFF47379E), Color(0xFF281F66)),
                            ),
                        )
                        .border(2.dp, GoldRing, RoundedCornerShape(22.dp))
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // weight(1f) lets the text column take the remaining width, which keeps the 88
                    // dp chest icon pinned to the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = ui.myGoldenTickets,
                            color = GlossyGoldTop,
                            fontSize = 13.sp,
                            fontFamily = DisplayBubbleFontFamily,
                        )
                        Spacer(Modifier.height(4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TicketIconBadge(Modifier.size(34.dp))
                            Spacer(Modifier.width(8.dp))
                            // The count is shown as a plain integer, with no grouping or
                            // abbreviation.
                            Text(
                                text = "$tickets",
                                color = Color.White,
                                fontSize = 30.sp,
                                fontFamily = DisplayBubbleFontFamily,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // The shop_get_more tag gives UI tests a stable handle on this button.
                        GlossyPillButton(
                            text = ui.earnTicketsBtn,
                            topColor = GlossyBlueTop,
                            bottomColor = GlossyBlueBottom,
                            borderColor = GlossyBlueBorder,
                            onClick = onGetMoreTickets,
                            modifier = Modifier.width(136.dp).testTag("shop_get_more"),
                            height = 36.dp,
                            fontSize = 13.5.sp,
                        )
                    }
                    ChestIconBadge(Modifier.size(88.dp))
                }
            }
            // Rows have no explicit keys, so the lazy list tracks them by position.
            items(rows) { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each card gets an equal weight, so the two cards in a row split the width
                    // evenly after the 12 dp gap.
                    row.forEach { offer ->
                        VaultOfferGridCard(
                            offer = offer,
                            // A once-only offer is locked after it has been redeemed
                            enabled = !(offer.isOnceOffer && redeemedOnceOffer),
                            onRedeem = { onRedeem(offer.ticketCost, offer.cashReward, offer.isOnceOffer) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one offer as a card: a corner badge, an icon chosen by id, the title, the reward text, and
 * a redeem button that shows the ticket cost. The enabled value decides whether the button can be
 * pressed.
 */
@Composable
private fun VaultOfferGridCard(
    offer: ShopOffer,
    enabled: Boolean,
    onRedeem: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .shadow(6.dp, RoundedCornerShape(20.dp))
            .clip(RoundedCornerShape(20.dp))
            .background(
                Brush.verticalGradient(listOf(Color(0xFF3E3388), Color(0xFF231B59))),
            )
            .border(1.5.dp, Color(0xFF7B6DF0), RoundedCornerShape(20.dp))
            .padding(12.dp),
    ) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // align(Alignment.End) overrides the column's centering for this badge only, so it
            // sits in the top-right corner.
            Box(
                Modifier
                    .align(Alignment.End)
                    .clip(RoundedCornerShape(8.dp))
                    .background(offer.badgeColor)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            ) {
                Text(offer.badgeText, color = Color.White, fontSize = 10.sp, fontFamily = DisplayBubbleFontFamily)
            }
            Spacer(Modifier.height(4.dp))
            // The icon is picked by id ranges, checked in order: ids 1 and 2 get the cash icon, 3
            // and 4 the chest, and anything above 4 the vault. For example, id 3 fails the first
            // test and matches the second, so it shows a chest. Renumbering the offers changes
            // their icons.
            when {
                offer.id <= 2 -> CashIconBadge(Modifier.size(56.dp))
                offer.id <= 4 -> ChestIconBadge(Modifier.size(58.dp))
                else -> SafeVaultBadge(Modifier.size(58.dp))
            }
            Spacer(Modifier.height(6.dp))
            Text(
                offer.title,
                color = Color(0xFFD1CCFF),
                fontSize = 13.sp,
                fontFamily = DisplayBubbleFontFamily,
            )
            // The reward line always uses the cash icon, whatever the offer's main icon is.
            Row(verticalAlignment = Alignment.CenterVertically) {
                CashIconBadge(Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp))
                Text(
                    offer.rewardDisplay,
                    color = GlossyGoldTop,
                    fontSize = 20.sp,
                    fontFamily = DisplayBubbleFontFamily,
                )
            }
            Spacer(Modifier.height(10.dp))
            // The button label is the ticket cost, shown after a ticket icon. The enabled flag
            // from the screen is passed straight through, which is where the once-only lock takes
            // effect.
            GlossyPillButton(
                text = "${offer.ticketCost}",
                topColor = GlossyOrangeTop,
                bottomColor = GlossyOrangeBottom,
                borderColor = GlossyOrangeBorder,
                onClick = onRedeem,
                enabled = enabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("shop_redeem_${offer.id}"),
                height = 42.dp,
                fontSize = 16.sp,
                contentBeforeText = { TicketIconBadge(Modifier.size(18.dp)) },
            )
        }
    }
}
