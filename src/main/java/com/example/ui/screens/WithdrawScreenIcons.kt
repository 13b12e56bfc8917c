/*
 * Supplies two no-argument composable lambdas, each drawing one payment badge inside a 44.dp
 * square size modifier.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.components.EasypaisaBadge
import com.example.ui.components.JazzCashBadge

// Cached singleton lambdas for the fixed-size payment-method badges used in
// the withdraw screen. Defined once at file level so each argument is a single
// stable instance.
internal val easypaisaBadge44Lambda: @Composable () -> Unit = {
    EasypaisaBadge(Modifier.size(44.dp))
}

/**
 * Uses the same 44.dp as the lambda above, so both payment badges render at equal size.
 */
internal val jazzCashBadge44Lambda: @Composable () -> Unit = {
    JazzCashBadge(Modifier.size(44.dp))
}
