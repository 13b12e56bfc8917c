/*
 * Stores no-argument composable lambdas that each draw one badge at a fixed size. Each lambda is
 * created once when the file's top-level values initialize and is shared by every caller, so the
 * size cannot change per call site.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.components.CashIconBadge
import com.example.ui.components.DiamondIconBadge
import com.example.ui.components.HeartIconBadge
import com.example.ui.components.InvitePeopleBadge
import com.example.ui.components.MailEnvelopeBadge
import com.example.ui.components.ShopStallBadge
import com.example.ui.components.TaskClipboardBadge

// Cached singleton lambdas for fixed-size icons used in the home and splash
// screens.
internal val cashIconBadge22Lambda: @Composable () -> Unit = { CashIconBadge(Modifier.size(22.dp)) }
/**
 * Matches the 22.dp of the cash badge, keeping both currency badges the same size.
 */
internal val diamondIconBadge22Lambda: @Composable () -> Unit = { DiamondIconBadge(Modifier.size(22.dp)) }
/**
 * Uses 21.dp, one dp smaller than the 22.dp currency badges.
 */
internal val heartIconBadge21Lambda: @Composable () -> Unit = { HeartIconBadge(Modifier.size(21.dp)) }
/**
 * Starts the group of four 38.dp badges; changing one size without the others makes them differ.
 */
internal val taskClipboardBadge38Lambda: @Composable () -> Unit = { TaskClipboardBadge(Modifier.size(38.dp)) }
internal val shopStallBadge38Lambda: @Composable () -> Unit = { ShopStallBadge(Modifier.size(38.dp)) }
internal val invitePeopleBadge38Lambda: @Composable () -> Unit = { InvitePeopleBadge(Modifier.size(38.dp)) }
internal val mailEnvelopeBadge38Lambda: @Composable () -> Unit = { MailEnvelopeBadge(Modifier.size(38.dp)) }
