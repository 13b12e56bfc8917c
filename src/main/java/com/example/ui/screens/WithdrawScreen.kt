/*
 * The two cash-out screens. Money withdraw has a full-amount tab gated by daily activity and a
 * ticket tab with fixed tiers; diamond withdraw exchanges the diamond balance. Both share the
 * payment method form (wallet, mobile number, account name) and the payout history.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.GlossyPillButton
import com.example.ui.components.GlossyTopHeader
import com.example.ui.theme.CashGreen
import com.example.ui.theme.CreamBg
import com.example.ui.theme.CreamCardBg
import com.example.ui.theme.DarkInk
import com.example.ui.theme.DisplayBubbleFontFamily
import com.example.ui.theme.GlossyGreenBorder
import com.example.ui.theme.GlossyGreenBottom
import com.example.ui.theme.GlossyGreenTop
import com.example.ui.theme.GlossyOrangeBorder
import com.example.ui.theme.GlossyOrangeBottom
import com.example.ui.theme.GlossyOrangeTop
import com.example.ui.theme.HeaderBlueTop
import com.example.ui.theme.MutedSlateText
import com.example.ui.theme.appStrings
import com.example.viewmodel.TicketWithdrawTier
import com.example.viewmodel.WithdrawalRecord
import com.example.viewmodel.defaultTicketTiers
import java.util.Locale

/**
 * Money cash-out page. The local tab state decides which card follows the balance card, and the
 * payment form and history come after either tab.
 */
@Composable
fun MoneyWithdrawScreen(
    money: Double,
    tickets: Int,
    activityPercent: Int,
    cashExchangeRatePercent: Double,
    phoneNumber: String,
    accountName: String,
    walletProvider: String,
    records: List<WithdrawalRecord>,
    onSaveMethod: (provider: String, phone: String, account: String) -> Boolean,
    onBack: () -> Unit,
    onTask: () -> Unit,
    onInvite: () -> Unit,
    onFullCashWithdraw: () -> Unit,
    onTierWithdraw: (TicketWithdrawTier) -> Unit
) {
    val strings = appStrings()
    // false shows the full-amount tab and true the ticket tab. The screen starts on the
    // full-amount tab each time it enters composition.
    val ticketTab = remember { mutableStateOf(false) }
    WithdrawPage(strings.cashWalletTitle, onBack) {
        CreamCard {
            Text(strings.myMoneyLabel, color = MutedSlateText, fontSize = 13.sp)
            Text(String.format(Locale.US, "Rs%.2f", money), color = DarkInk, fontSize = 26.sp, fontFamily = DisplayBubbleFontFamily)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two chips read opposite flags from the same state, so exactly one of them is
                // highlighted at a time.
                TabChip(strings.fullAmountTab, !ticketTab.value, "withdraw_tab_full", Modifier.weight(1f)) { ticketTab.value = false }
                TabChip(strings.ticketsTab, ticketTab.value, "withdraw_tab_tickets", Modifier.weight(1f)) { ticketTab.value = true }
            }
        }
        if (!ticketTab.value) {
            CreamCard {
                Text(strings.currentProgressTitle, color = DarkInk, fontSize = 16.sp, fontFamily = DisplayBubbleFontFamily)
                // At 100 percent or more the note says the maximum is unlocked; below that it
                // prompts the player to complete missions.
                Text(if (activityPercent >= 100) strings.activityMaxUnlocked else strings.activityCompleteMissions, color = MutedSlateText, fontSize = 12.sp)
                // Grey track for the activity bar; the inner box fills part of its width.
                Box(Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFFDDE3EA))) {
                    // The fill width is activityPercent / 100, so 45 gives a bar 45 percent wide,
                    // and 0 leaves only the grey track.
                    Box(Modifier.fillMaxHeight().fillMaxWidth(activityPercent / 100f).background(CashGreen))
                }
                // toInt truncates the rate, so 12.9 is shown as 12%.
                Text("${strings.activityProgressBar} $activityPercent% • ${cashExchangeRatePercent.toInt()}%", color = DarkInk, fontSize = 12.sp)
                Text(strings.unlockPayoutAtFmt, color = MutedSlateText, fontSize = 12.sp)
                // The button is always enabled. Whether a full withdrawal may go ahead is left to
                // onFullCashWithdraw.
                GlossyPillButton(
                    text = strings.fullWithdrawalBtn,
                    topColor = GlossyGreenTop,
                    bottomColor = GlossyGreenBottom,
                    borderColor = GlossyGreenBorder,
                    onClick = onFullCashWithdraw,
                    modifier = Modifier.fillMaxWidth().testTag("withdraw_full_button")
                )
                PromoRow(strings.completeDailyMissionsPromo, strings.perDayReward, onTask)
                PromoRow(strings.referFriendsPromo, strings.perPersonReward, onInvite)
            }
        } else {
            CreamCard {
                Text("${strings.myTicketsLabel} $tickets", color = DarkInk, fontSize = 16.sp, fontFamily = DisplayBubbleFontFamily)
                Text(strings.ticketFixedRatioNote, color = MutedSlateText, fontSize = 12.sp)
                // Rows come from the shared defaultTicketTiers list, not from a parameter. Each
                // tier's id goes into its button's test tag.
                defaultTicketTiers.forEach { tier ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${strings.withdrawalTitle} ${tier.label}", color = DarkInk, fontSize = 14.sp)
                            Text("${strings.costsLabel} ${tier.ticketCost} 🎫", color = MutedSlateText, fontSize = 12.sp)
                        }
                        // removePrefix drops only a leading Rs, so Rs100 becomes 100, and a label
                        // without it passes through unchanged. The ticket balance is never
                        // compared with the cost here; the tier goes to onTierWithdraw as is.
                        GlossyPillButton(
                            text = strings.withdrawOnlyFmt(tier.label.removePrefix("Rs")),
                            topColor = GlossyOrangeTop,
                            bottomColor = GlossyOrangeBottom,
                            borderColor = GlossyOrangeBorder,
                            onClick = { onTierWithdraw(tier) },
                            height = 36.dp,
                            fontSize = 12.sp,
                            horizontalPadding = 10.dp,
                            showAdBadge = true,
                            modifier = Modifier.testTag("withdraw_tier_${tier.id}")
                        )
                    }
                }
            }
        }
        // The payment form and history are shown under both tabs, and the diamond screen adds them
        // the same way.
        PaymentMethodCard(phoneNumber, accountName, walletProvider, onSaveMethod)
        PayoutHistoryCard(records)
    }
}

/**
 * Diamond cash-out page: a balance card with one request button and the promos, followed by the
 * same payment form and history as the money screen.
 */
@Composable
fun DiamondWithdrawScreen(
    diamonds: Int,
    phoneNumber: String,
    accountName: String,
    walletProvider: String,
    records: List<WithdrawalRecord>,
    onSaveMethod: (provider: String, phone: String, account: String) -> Boolean,
    onBack: () -> Unit,
    onTask: () -> Unit,
    onInvite: () -> Unit,
    onRequest: () -> Unit
) {
    val strings = appStrings()
    WithdrawPage(strings.diamondExchangeTitle, onBack) {
        CreamCard {
            Text(strings.myDiamondsLabel, color = MutedSlateText, fontSize = 13.sp)
            Text("💎 $diamonds", color = HeaderBlueTop, fontSize = 26.sp, fontFamily = DisplayBubbleFontFamily)
            // The cash value prints the diamond count itself after Rs, so 250 diamonds read as
            // Rs250.
            Text("${strings.cashValueLabel} Rs$diamonds", color = DarkInk, fontSize = 14.sp)
            // Like the full withdraw button, this is always enabled, and any checks are left to
            // onRequest.
            GlossyPillButton(
                text = strings.cashoutToFmt(walletProvider),
                topColor = GlossyGreenTop,
                bottomColor = GlossyGreenBottom,
                borderColor = GlossyGreenBorder,
                onClick = onRequest,
                modifier = Modifier.fillMaxWidth().testTag("diamond_withdraw_button")
            )
            PromoRow(strings.completeDailyMissionsPromo, strings.perDayReward, onTask)
            PromoRow(strings.referFriendsPromo, strings.perPersonReward, onInvite)
        }
        PaymentMethodCard(phoneNumber, accountName, walletProvider, onSaveMethod)
        PayoutHistoryCard(records)
    }
}

/**
 * Shared frame for both cash-out screens. It handles back, draws the fixed header and puts the
 * caller's cards in a scrolling column 12 dp apart.
 */
@Composable
private fun WithdrawPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // System back and the header's back action both lead to onBack.
    BackHandler { onBack() }
    Column(Modifier.fillMaxSize().background(CreamBg)) {
        GlossyTopHeader(title, onBack)
        // content runs in this inner ColumnScope, so the caller's cards scroll together below the
        // header while the header stays put.
        Column(Modifier.padding(14.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

/** The cream card that the invite, withdraw and admin screens group their content in. */
@Composable
internal fun CreamCard(content: @Composable ColumnScope.() -> Unit) {
    // Cards fill the width and space their own children 8 dp apart.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(CreamCardBg).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}

/**
 * A chip that swaps its colors when selected: blue with white text, or white with dark text. The
 * caller owns the selection state and changes it in onClick.
 */
@Composable
internal fun TabChip(label: String, selected: Boolean, tag: String, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) HeaderBlueTop else Color.White)
            .clickable { onClick() }
            .padding(vertical = 8.dp)
            .testTag(tag),
        contentAlignment = Alignment.Center
    ) { Text(label, color = if (selected) Color.White else DarkInk, fontSize = 14.sp) }
}

/**
 * The whole row is tappable and forwards to onClick. The title takes the spare width, which keeps
 * the reward text at the right edge.
 */
@Composable
private fun PromoRow(title: String, reward: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onClick() }.padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(title, color = DarkInk, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(reward, color = CashGreen, fontSize = 13.sp)
    }
}

/**
 * Editable payment form seeded from the saved values. Edits stay local until Confirm passes all
 * three values to onSaveMethod.
 */
@Composable
private fun PaymentMethodCard(
    phoneNumber: String,
    accountName: String,
    walletProvider: String,
    onSaveMethod: (provider: String, phone: String, account: String) -> Boolean
) {
    val strings = appStrings()
    // Keying remember on the incoming value resets the local copy whenever the caller passes a
    // different saved value, which drops unsaved edits to that field. While the value stays the
    // same, typing survives recomposition.
    val provider = remember(walletProvider) { mutableStateOf(walletProvider) }
    val phone = remember(phoneNumber) { mutableStateOf(phoneNumber) }
    val name = remember(accountName) { mutableStateOf(accountName) }
    CreamCard {
        Text(strings.paymentMethodTitle, color = DarkInk, fontSize = 16.sp, fontFamily = DisplayBubbleFontFamily)
        Text(strings.chooseWalletSub, color = MutedSlateText, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Selection is by exact string match, so a walletProvider other than these two names
            // highlights neither option until one is tapped.
            listOf("Easypaisa" to easypaisaBadge44Lambda, "JazzCash" to jazzCashBadge44Lambda).forEach { (wallet, badge) ->
                Row(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .border(2.dp, if (provider.value == wallet) CashGreen else Color.LightGray, RoundedCornerShape(14.dp))
                        .clickable { provider.value = wallet }
                        .padding(8.dp)
                        .testTag("wallet_$wallet"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    badge()
                    Text(wallet, color = DarkInk, fontSize = 13.sp)
                }
            }
        }
        OutlinedTextField(
            value = phone.value,
            onValueChange = { phone.value = it },
            label = { Text(strings.accountLabel) },
            placeholder = { Text(strings.mobileHint) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("withdraw_phone")
        )
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = { Text(strings.nameLabel) },
            placeholder = { Text(strings.inputNameHint) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("withdraw_name")
        )
        // The current provider, phone and name go out exactly as typed, without trimming.
        GlossyPillButton(
            text = strings.confirm,
            topColor = GlossyOrangeTop,
            bottomColor = GlossyOrangeBottom,
            borderColor = GlossyOrangeBorder,
            onClick = { onSaveMethod(provider.value, phone.value, name.value) },
            height = 44.dp,
            modifier = Modifier.fillMaxWidth().testTag("withdraw_save_method")
        )
        Text(strings.payoutGuidelinesTitle, color = DarkInk, fontSize = 14.sp)
        // One bullet line per rule in payoutRules, in list order.
        strings.payoutRules.forEach { Text("• $it", color = MutedSlateText, fontSize = 12.sp) }
    }
}

/**
 * Lists every record in the given order, and shows an empty-state message instead when there are
 * none.
 */
@Composable
private fun PayoutHistoryCard(records: List<WithdrawalRecord>) {
    val strings = appStrings()
    CreamCard {
        Text(strings.payoutHistoryTitle, color = DarkInk, fontSize = 16.sp, fontFamily = DisplayBubbleFontFamily)
        if (records.isEmpty()) {
            Text(strings.noPayoutRequestsYet, color = DarkInk, fontSize = 13.sp)
            Text(strings.noPayoutSub, color = MutedSlateText, fontSize = 12.sp)
        }
        // Status is matched in lower case, so PAID and Approved count as success and REJECTED as
        // rejected. Any other value shows as waiting.
        records.forEach { record ->
            val status = when (record.status.lowercase(Locale.US)) {
                "success", "paid", "approved" -> strings.statusSuccess
                "rejected" -> strings.statusRejected
                else -> strings.statusWaiting
            }
            // Each row's test tag carries its record id.
            Row(Modifier.fillMaxWidth().testTag("payout_record_${record.id}"), horizontalArrangement = Arrangement.SpaceBetween) {
                Column(Modifier.weight(1f)) {
                    Text("${record.type} • ${record.amountText}", color = DarkInk, fontSize = 13.sp)
                    Text("${record.referenceId} • ${record.account} • ${record.date}", color = MutedSlateText, fontSize = 11.sp)
                }
                // The color is chosen by comparing the shown label, so only rejected is orange,
                // and both success and waiting are green.
                Text(status, color = if (status == strings.statusRejected) GlossyOrangeBottom else CashGreen, fontSize = 12.sp)
            }
        }
    }
}
