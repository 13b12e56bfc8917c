package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.components.TicketIconBadge

// Cached singleton lambda for the shop screen's fixed-size ticket icon.
// Defined once at file level so the composable argument is a single stable
// instance.
internal val ticketIconBadge20Lambda: @Composable () -> Unit = { TicketIconBadge(Modifier.size(20.dp)) }
