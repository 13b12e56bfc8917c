/*
 * Holds no-argument composable lambdas, each of which calls one badge composable with a square
 * size modifier. The size is fixed inside each lambda, so a different size means editing or adding
 * a val.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.components.CashIconBadge
import com.example.ui.components.DiamondIconBadge
import com.example.ui.components.MagicBroomBadge
import com.example.ui.components.MagicWandBadge

// Cached singleton lambdas for fixed-size icons used in the game screen.
//
// These are created once at file level so each composable argument is a
// single stable instance.
internal val cashIconBadge20Lambda: @Composable () -> Unit = { CashIconBadge(Modifier.size(20.dp)) }
/**
 * Uses the same 20.dp as the cash badge above, so the two currency badges render at matching size.
 */
internal val diamondIconBadge20Lambda: @Composable () -> Unit = { DiamondIconBadge(Modifier.size(20.dp)) }
/**
 * Uses 34.dp, larger than the 20.dp currency badges; the broom badge below shares this size.
 */
internal val magicWandBadge34Lambda: @Composable () -> Unit = { MagicWandBadge(Modifier.size(34.dp)) }
internal val magicBroomBadge34Lambda: @Composable () -> Unit = { MagicBroomBadge(Modifier.size(34.dp)) }
