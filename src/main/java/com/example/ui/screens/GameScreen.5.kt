package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.components.GameRibbonDialog
import com.example.ui.theme.appStrings

/** Ribbon dialog offering the match bonus rewards; dismissing it counts as giving up. */
@Composable
private fun MatchBonusRibbonDialog(
    cashReward: Double,
    diamondReward: Int,
    ticketReward: Int = 0,
    onGetBonus: () -> Unit,
    onGiveUp: () -> Unit
) {
    val strings = appStrings()
    GameRibbonDialog(
        title = strings.dashBonusTitle,
        onDismiss = onGiveUp
    ) {
        Text(
            strings.dashBonusMissionPrompt,
            style = MaterialTheme.typography.titleMedium,
            color = Color(0xFFC8E6C9)
        )
        // Each reward line is collected as a composable lambda, so only the rewards that apply are
        // passed on. The cash entry is always first, so with diamondReward 0 and ticketReward 3
        // the list holds two items: cash, then tickets.
        val rewardItems = buildList<@Composable () -> Unit> {
            add {
                // cashReward.toLong() drops the fraction toward zero, so 12.9 shows as "+12".
                // maxLines and Ellipsis keep a long amount or suffix on one line.
                Text(
                    "+${cashReward.toLong()} ${strings.coinsSuffix}",
                    style = MaterialTheme.typography.headlineSmall,
                    color = Color(0xFFFFEB3B),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // A diamond count of zero or below adds no entry, so no "+0" line appears.
            if (diamondReward > 0) {
                add {
                    Text(
                        "+$diamondReward ${strings.diamondsSuffix}",
                        style = MaterialTheme.typography.headlineSmall,
                        color = Color(0xFF80D8FF),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // ticketReward defaults to 0, so callers that omit it get no ticket line.
            if (ticketReward > 0) {
                add {
                    Text(
                        "+$ticketReward ${strings.ticketsSuffix}",
                        style = MaterialTheme.typography.headlineSmall,
                        color = Color(0xFFCE93D8),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        RibbonRewardRow(items = rewardItems)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Weight 1f on both strokes splits the row width evenly after the 10.dp gap. This
            // stroke reuses onGiveUp, so pressing it and dismissing the dialog run the same
            // callback.
            RibbonStroke(strings.giveUpButton, onGiveUp, modifier = Modifier.weight(1f))
            // Only this stroke calls onGetBonus.
            RibbonStroke(strings.collectReward, onGetBonus, modifier = Modifier.weight(1f))
        }
    }
}
