/*
 * Ad guide screen: shows the ad manager's status line and whether a rewarded video is ready, with
 * buttons to watch one for a bonus and to load the ads again.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.GlossyPillButton
import com.example.ui.components.GlossyTopHeader
import com.example.ui.theme.CashGreen
import com.example.ui.theme.CreamBg
import com.example.ui.theme.CreamCardBg
import com.example.ui.theme.DarkInk
import com.example.ui.theme.GlossyBlueBorder
import com.example.ui.theme.GlossyBlueBottom
import com.example.ui.theme.GlossyBlueTop
import com.example.ui.theme.GlossyGreenBorder
import com.example.ui.theme.GlossyGreenBottom
import com.example.ui.theme.GlossyGreenTop
import com.example.ui.theme.MutedSlateText
import com.example.ui.theme.appStrings

@Composable
fun AdMobGuideScreen(
    statusMessage: String,
    rewardedReady: Boolean,
    onWatch: () -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) {
    val strings = appStrings()
    BackHandler { onBack() }
    Column(Modifier.fillMaxSize().background(CreamBg)) {
        GlossyTopHeader("AdMob", onBack)
        Column(
            Modifier.padding(14.dp).fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(CreamCardBg).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(statusMessage, color = DarkInk, fontSize = 14.sp, modifier = Modifier.testTag("admob_status"))
            Text(if (rewardedReady) strings.readyClaimReward else strings.bonusVideoTitle, color = if (rewardedReady) CashGreen else MutedSlateText, fontSize = 13.sp)
            GlossyPillButton(
                text = strings.watchVideoBtn,
                topColor = GlossyGreenTop,
                bottomColor = GlossyGreenBottom,
                borderColor = GlossyGreenBorder,
                onClick = onWatch,
                showAdBadge = true,
                modifier = Modifier.fillMaxWidth().testTag("admob_watch")
            )
            GlossyPillButton(
                text = "",
                topColor = GlossyBlueTop,
                bottomColor = GlossyBlueBottom,
                borderColor = GlossyBlueBorder,
                onClick = onRefresh,
                contentBeforeText = refreshIconLambda,
                modifier = Modifier.fillMaxWidth().testTag("admob_refresh")
            )
        }
    }
}
