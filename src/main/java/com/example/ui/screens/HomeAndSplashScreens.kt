/*
 * The splash screen, which hands on after a short pause, and the home screen: wallet pills,
 * the stage card with the play button, the daily chest, the club leaderboard and the shortcuts
 * to missions, vault, invite and inbox. Every action leaves through a callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.ArrowDashHeroEmblem
import com.example.ui.components.ChestIconBadge
import com.example.ui.components.CurrencyPill
import com.example.ui.components.GameRibbonDialog
import com.example.ui.components.GlossyPillButton
import com.example.ui.components.OutlinedGameText
import com.example.ui.theme.CreamCardBg
import com.example.ui.theme.DarkInk
import com.example.ui.theme.DisplayBubbleFontFamily
import com.example.ui.theme.GlossyGoldBottom
import com.example.ui.theme.GlossyGoldTop
import com.example.ui.theme.GlossyGreenBorder
import com.example.ui.theme.GlossyGreenBottom
import com.example.ui.theme.GlossyGreenTop
import com.example.ui.theme.GlossyOrangeBorder
import com.example.ui.theme.HeartRed
import com.example.ui.theme.MutedSlateText
import com.example.ui.theme.SkyBrightBottom
import com.example.ui.theme.SkyDeepTop
import com.example.ui.theme.appStrings
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    val strings = appStrings()
    // Keyed on Unit, so the effect starts when the splash first enters composition and is not
    // restarted by recomposition. If the splash leaves composition before the wait ends, the
    // coroutine is cancelled and onFinished is never called.
    LaunchedEffect(Unit) {
        // The delay is in milliseconds, so the hand-off comes 1.8 seconds after the splash
        // appears. The caller decides where to go next.
        delay(1800)
        onFinished()
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(SkyDeepTop, SkyBrightBottom))),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        ArrowDashHeroEmblem()
        Spacer(Modifier.height(20.dp))
        // Unlike the tagline below it, the title is a fixed string and is not taken from
        // appStrings.
        OutlinedGameText(text = "Arrow Dash", fontSize = 34.sp)
        Text(strings.splashTagline, color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

/**
 * The home screen holds no state except the chest dialog flag. Every value arrives as a parameter
 * and every tap leaves through a callback, so the caller must recompose it with new values after
 * handling an action.
 */
@Composable
fun HomeScreen(
    money: Double,
    diamonds: Int,
    tickets: Int,
    energy: Int,
    nextHeartSeconds: Int,
    level: Int,
    userName: String,
    hasUnreadMail: Boolean,
    dailyChestClaimedToday: Boolean,
    clubRank: Int,
    clubTierName: String,
    clubPoints: Int,
    clubLeaderboard: List<Pair<String, Int>>,
    onPlay: () -> Unit,
    onEnergyEmpty: () -> Unit,
    onSettings: () -> Unit,
    onWithdraw: () -> Unit,
    onDiamondWithdraw: () -> Unit,
    onShop: () -> Unit,
    onTask: () -> Unit,
    onInvite: () -> Unit,
    onMail: () -> Unit,
    onDailyChest: () -> Unit,
    onRefreshClub: () -> Unit
) {
    val strings = appStrings()
    // Whether the daily chest dialog is open. It is local only and resets to closed whenever the
    // screen re-enters composition.
    val showChestDialog = remember { mutableStateOf(false) }
    // Asks once for fresh club data when the screen enters composition. Later changes to the club
    // parameters only recompose.
    LaunchedEffect(Unit) { onRefreshClub() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(SkyDeepTop, SkyBrightBottom)))
            .statusBarsPadding()
            .padding(12.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The cash and diamond pills take equal shares of the width left after the fixed 34 dp
        // settings icon and the spacing. The heart pill takes 0.8 of one share.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so 12.5
            // becomes Rs12.50. Tapping the pill opens cash withdraw.
            CurrencyPill(String.format(Locale.US, "Rs%.2f", money), cashIconBadge22Lambda, Modifier.weight(1f).clickable { onWithdraw() }.testTag("home_cash_pill"))
            CurrencyPill("$diamonds", diamondIconBadge22Lambda, Modifier.weight(1f).clickable { onDiamondWithdraw() }.testTag("home_diamond_pill"))
            // The heart pill reacts only when energy is zero or below. While energy is left,
            // tapping it does nothing.
            CurrencyPill("$energy", heartIconBadge21Lambda, Modifier.weight(0.8f).clickable { if (energy <= 0) onEnergyEmpty() })
            Icon(Icons.Default.Settings, strings.settings, Modifier.size(34.dp).clickable { onSettings() }.testTag("home_settings"), tint = Color.White)
        }
        // The refill countdown is hidden at zero. For 125 seconds the text is 02:05. Minutes are
        // not capped at two digits, so 6000 seconds shows 100:00.
        if (nextHeartSeconds > 0) {
            Text(strings.autoHeartFmt(String.format(Locale.US, "%02d:%02d", nextHeartSeconds / 60, nextHeartSeconds % 60)), color = Color.White, fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(CreamCardBg).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(userName, color = MutedSlateText, fontSize = 13.sp)
            Text(strings.stageHeroFmt(level), color = DarkInk, fontSize = 24.sp, fontFamily = DisplayBubbleFontFamily)
            Spacer(Modifier.height(12.dp))
            // Play never starts without energy: with energy at 0 or below, the tap goes to
            // onEnergyEmpty instead of onPlay.
            GlossyPillButton(
                text = strings.playLevelFmt(level),
                topColor = GlossyGreenTop,
                bottomColor = GlossyGreenBottom,
                borderColor = GlossyGreenBorder,
                onClick = { if (energy > 0) onPlay() else onEnergyEmpty() },
                modifier = Modifier.fillMaxWidth(0.8f).testTag("home_play_button")
            )
        }
        Spacer(Modifier.height(12.dp))
        // The button always opens the dialog, even after today's claim; only its label changes.
        // The dialog's own button blocks a second claim.
        GlossyPillButton(
            text = if (dailyChestClaimedToday) strings.claimed else strings.dailyChest,
            topColor = GlossyGoldTop,
            bottomColor = GlossyGoldBottom,
            borderColor = GlossyOrangeBorder,
            onClick = { showChestDialog.value = true },
            modifier = Modifier.fillMaxWidth(0.8f).testTag("home_daily_chest")
        )
        Spacer(Modifier.height(12.dp))
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White.copy(alpha = 0.9f)).padding(14.dp)) {
            // The tier name from the caller is appended to the localized club title after a
            // bullet.
            Text("${strings.arrowClub} • $clubTierName", color = DarkInk, fontSize = 17.sp, fontFamily = DisplayBubbleFontFamily)
            Text(strings.clubRankSubtitleFmt(clubRank, clubPoints), color = MutedSlateText, fontSize = 12.sp)
            // Ranks come from list position, so entries must arrive already sorted. Index 0 shows
            // as rank 1, and an empty list shows the headings with no rows.
            clubLeaderboard.forEachIndexed { index, (name, points) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("${strings.rankFmt(index + 1)}  $name", color = DarkInk, fontSize = 13.sp)
                    Text(strings.ptsFmt(points), color = DarkInk, fontSize = 13.sp)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Only the inbox shortcut can show the unread dot; the other three always pass false.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            HomeShortcut(strings.missions, "home_tasks", taskClipboardBadge38Lambda, false, onTask)
            HomeShortcut(strings.vault, "home_shop", shopStallBadge38Lambda, false, onShop)
            HomeShortcut(strings.invite, "home_invite", invitePeopleBadge38Lambda, false, onInvite)
            HomeShortcut(strings.inbox, "home_mail", mailEnvelopeBadge38Lambda, hasUnreadMail, onMail)
        }
        // The ticket count is display only here and has no click action.
        Text("🎫 $tickets", color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
    }
    // The dialog is composed after the scrolling column, outside its scroll modifier, and shows
    // only while the local flag is true.
    if (showChestDialog.value) {
        GameRibbonDialog(title = strings.dailyChestTitle, onDismiss = { showChestDialog.value = false }, showCloseButton = true) {
            ChestIconBadge(Modifier.size(72.dp))
            Text(
                if (dailyChestClaimedToday) strings.dailyChestAlreadyBody else strings.dailyChestReadyBody,
                color = DarkInk, fontSize = 14.sp, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(14.dp))
            // The button is disabled once the chest was claimed today. When enabled, a click
            // closes the dialog before calling onDailyChest, so the dialog is already closed
            // whatever the callback does next.
            GlossyPillButton(
                text = if (dailyChestClaimedToday) strings.claimedTodayBtn else strings.openChestBtn,
                topColor = GlossyGreenTop,
                bottomColor = GlossyGreenBottom,
                borderColor = GlossyGreenBorder,
                onClick = {
                    showChestDialog.value = false
                    onDailyChest()
                },
                enabled = !dailyChestClaimedToday,
                showAdBadge = true,
                modifier = Modifier.fillMaxWidth(0.8f).testTag("daily_chest_open")
            )
        }
    }
}

/**
 * Shows an icon over a label. The whole column is clickable and test-tagged, and when showDot is
 * true a small red dot covers the icon's top-right corner.
 */
@Composable
private fun HomeShortcut(label: String, tag: String, icon: @Composable () -> Unit, showDot: Boolean, onClick: () -> Unit) {
    Column(Modifier.clickable { onClick() }.testTag(tag), horizontalAlignment = Alignment.CenterHorizontally) {
        Box {
            icon()
            // Box stacks its children, so the dot is drawn on top of the icon rather than beside
            // it.
            if (showDot) Box(Modifier.size(10.dp).clip(CircleShape).background(HeartRed).align(Alignment.TopEnd))
        }
        Text(label, color = Color.White, fontSize = 12.sp)
    }
}
