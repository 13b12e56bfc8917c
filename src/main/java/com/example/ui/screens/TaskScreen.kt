/*
 * Renders the daily missions screen: a header with a back action, a summary banner counting
 * completed missions and showing a reset countdown, and one card per task. The caller supplies the
 * task list and remaining cool time as plain values, so the screen holds no state of its own and
 * redraws whenever those inputs change. Each card's button sends its click back to TaskScreen,
 * which chooses one of three callbacks from the task's flags. TaskCard derives the button label
 * and colours from the same flags, checked in a fixed priority order, so the label and the click
 * action stay consistent.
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
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.ChestIconBadge
import com.example.ui.components.ClockTaskBadge
import com.example.ui.components.DiamondIconBadge
import com.example.ui.components.GlossyPillButton
import com.example.ui.components.GlossyTopHeader
import com.example.ui.components.HeartIconBadge
import com.example.ui.components.InvitePeopleBadge
import com.example.ui.components.PotionTaskBadge
import com.example.ui.components.StarTaskBadge
import com.example.ui.components.TvAdTaskBadge
import com.example.ui.theme.appStrings
import com.example.ui.theme.BrandIndigoBorder
import com.example.ui.theme.CreamBg
import com.example.ui.theme.CreamBorder
import com.example.ui.theme.CreamCardBg
import com.example.ui.theme.DarkInk
import com.example.ui.theme.DisplayBubbleFontFamily
import com.example.ui.theme.GlossyBlueBorder
import com.example.ui.theme.GlossyBlueBottom
import com.example.ui.theme.GlossyBlueTop
import com.example.ui.theme.GlossyGoldTop
import com.example.ui.theme.GlossyGreenBorder
import com.example.ui.theme.GlossyGreenBottom
import com.example.ui.theme.GlossyGreenTop
import com.example.ui.theme.HeaderBlueBottom
import com.example.ui.theme.HeaderBlueTop
import com.example.viewmodel.TaskProgress

/**
 * Stateless entry point for the missions list; claiming, watching a video and navigating are left
 * to the caller through the three callbacks, and the list and countdown change only when the
 * caller passes new arguments.
 */
@Composable
fun TaskScreen(
    coolTimeSeconds: Int,
    tasks: List<TaskProgress>,
    onBack: () -> Unit,
    onWatchVideoTask: () -> Unit,
    onClaimTask: (String) -> Unit,
    onNavigateTaskTarget: (String) -> Unit
) {
    // Routes the system back gesture to the same onBack as the header arrow, so both exits take
    // the same path.
    BackHandler(onBack = { onBack() })
    val strings = appStrings()
    // Splits total seconds into hours, minutes and seconds; for example, 3725 gives 1 hour, 62
    // seconds left over, so 1 minute and 5 seconds. Hours are not wrapped at 24.
    val hrs = coolTimeSeconds / 3600
    val mins = (coolTimeSeconds % 3600) / 60
    val secs = coolTimeSeconds % 60
    // Zero-pads each part to at least two digits, so 3725 seconds becomes 01:02:05 and 100 or more
    // hours simply widens the first field.
    val timerFormatted = String.format("%02d:%02d:%02d", hrs, mins, secs)
    // Counts tasks with isCompleted set, whether or not they have been claimed; the banner shows
    // this against the full list size.
    val completedMissions = tasks.count { it.isCompleted }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CreamBg)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        GlossyTopHeader(
            title = strings.dailyMissionsTitle,
            onBack = onBack
        )

        // The banner and the task cards share one scrolling list, so the banner scrolls away with
        // the tasks instead of staying pinned under the header.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
            contentPadding = PaddingValues(top = 12.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A single non-keyed item placed before the task items, so it is always the first row.
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(5.dp, RoundedCornerShape(20.dp))
                        .clip(RoundedCornerShape(20.dp))
                        .background(Brush.horizontalGradient(listOf(HeaderBlueTop, HeaderBlueBottom)))
                        .border(2.dp, BrandIndigoBorder, RoundedCornerShape(20.dp))
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The weight lets the text column take all width the 54 dp star badge does not
                    // use, keeping the badge against the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = strings.missionsSummaryFmt(completedMissions, tasks.size),
                            color = Color.White,
                            fontSize = 17.5.sp,
                            fontFamily = DisplayBubbleFontFamily
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = strings.dailyResetFmt(timerFormatted),
                            color = GlossyGoldTop,
                            fontSize = 13.sp,
                            fontFamily = DisplayBubbleFontFamily
                        )
                    }
                    StarTaskBadge(Modifier.size(54.dp))
                }
            }

            // Task ids serve as stable item keys, so each card keeps its position and state when
            // the list reorders; Compose requires these keys to be unique within the list.
            items(tasks, key = { it.id }) { task ->
                TaskCard(
                    task = task,
                    onClick = {
                        when {
                            // Checked first, so a completed video task claims its reward instead
                            // of starting another video.
                            task.isCompleted -> onClaimTask(task.id)
                            task.isVideoTask -> onWatchVideoTask()
                            else -> onNavigateTaskTarget(task.id)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Draws one task row: icon, title, progress bar, reward line and action button. It never chooses
 * an action itself and only forwards onClick, which TaskScreen has already bound to the right
 * callback.
 */
@Composable
private fun TaskCard(task: TaskProgress, onClick: () -> Unit) {
    val strings = appStrings()
    // Fraction of the target reached, clamped to the range 0 to 1; current 3 of target 5 gives
    // 0.6, and 7 of 5 is capped at 1.
    val progressRatio = (task.current.toFloat() / task.target.toFloat()).coerceIn(0f, 1f)
    // The order matters: isClaimed is tested before isCompleted, so a task that has both flags
    // shows the claimed label and not the claim prompt.
    val btnLabel = when {
        task.isClaimed -> strings.claimed
        task.isCompleted -> strings.claimBtn
        task.isVideoTask -> strings.watchVideoBtn
        else -> strings.toFinishBtn
    }
    // The video and default branches pick the same blue, so only claimed (grey) and completed
    // (green) tasks differ in colour; the same order applies to btnBottom and btnBorder below.
    val btnTop = when {
        task.isClaimed -> Color(0xFF9FB4B0)
        task.isCompleted -> GlossyGreenTop
        task.isVideoTask -> GlossyBlueTop
        else -> GlossyBlueTop
    }
    val btnBottom = when {
        task.isClaimed -> Color(0xFF7D938F)
        task.isCompleted -> GlossyGreenBottom
        task.isVideoTask -> GlossyBlueBottom
        else -> GlossyBlueBottom
    }
    val btnBorder = when {
        task.isClaimed -> Color(0xFF5D726F)
        task.isCompleted -> GlossyGreenBorder
        task.isVideoTask -> GlossyBlueBorder
        else -> GlossyBlueBorder
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(3.dp, RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .background(CreamCardBg)
            .border(1.5.dp, CreamBorder, RoundedCornerShape(18.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(modifier = Modifier.size(54.dp), contentAlignment = Alignment.Center) {
            // The icon is chosen by matching the literal task id, so any id not in this list,
            // including new ones, falls back to the clock badge.
            when (task.id) {
                "level"  -> StarTaskBadge(Modifier.size(50.dp))
                "energy" -> HeartIconBadge(Modifier.size(46.dp))
                "gift"   -> ChestIconBadge(Modifier.size(48.dp))
                "invite" -> InvitePeopleBadge(Modifier.size(48.dp))
                "watch"  -> TvAdTaskBadge(Modifier.size(50.dp))
                "item"   -> PotionTaskBadge(Modifier.size(50.dp))
                else     -> ClockTaskBadge(Modifier.size(50.dp))
            }
        }

        Spacer(Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = task.title,
                color = DarkInk,
                fontSize = 16.5.sp,
                fontFamily = DisplayBubbleFontFamily
            )
            Spacer(Modifier.height(5.dp))
            // The track spans 90% of the text column's width and acts as the container for both
            // the fill bar and the count label centred over it.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .height(18.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(Color(0xFFB5D6CF)),
                contentAlignment = Alignment.Center
            ) {
                // The fill width has a floor of 6% of the track, so a task at 0 progress still
                // shows a small rounded stub; progress of 0.6 fills 60% of the track, anchored at
                // the start.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(progressRatio.coerceAtLeast(0.06f))
                        .align(Alignment.CenterStart)
                        .clip(RoundedCornerShape(9.dp))
                        .background(Brush.horizontalGradient(listOf(GlossyBlueTop, Color(0xFF34D8C5))))
                )
                // Shows the raw counts without clamping, so overshoot such as 7/5 appears here
                // even though the bar stops at full.
                Text(
                    text = "${task.current}/${task.target}",
                    color = DarkInk,
                    fontSize = 11.sp,
                    fontFamily = DisplayBubbleFontFamily
                )
            }
            Spacer(Modifier.height(5.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                DiamondIconBadge(Modifier.size(18.dp))
                Spacer(Modifier.width(5.dp))
                Text(
                    text = task.rewardDisplay,
                    color = HeaderBlueTop,
                    fontSize = 15.sp,
                    fontFamily = DisplayBubbleFontFamily
                )
                Spacer(Modifier.width(6.dp))
                Icon(
                    imageVector = Icons.Default.Bolt,
                    contentDescription = strings.activityShortLabel,
                    modifier = Modifier.size(16.dp),
                    tint = GlossyGreenTop
                )
                Text(
                    text = strings.activityShortLabel,
                    color = GlossyGreenTop,
                    fontSize = 11.5.sp,
                    fontFamily = DisplayBubbleFontFamily
                )
            }
        }

        Spacer(Modifier.width(8.dp))

        // The button is passed enabled = false for claimed tasks, and its test tag embeds the task
        // id so UI tests can target a specific card. The shimmer flag is set only on video tasks
        // that are neither completed nor claimed.
        GlossyPillButton(
            text = btnLabel,
            topColor = btnTop,
            bottomColor = btnBottom,
            borderColor = btnBorder,
            onClick = onClick,
            modifier = Modifier
                .width(108.dp)
                .testTag("task_btn_${task.id}"),
            height = 42.dp,
            fontSize = 13.sp,
            enabled = !task.isClaimed,
            shimmer = task.isVideoTask && !task.isCompleted && !task.isClaimed
        )
    }
}
