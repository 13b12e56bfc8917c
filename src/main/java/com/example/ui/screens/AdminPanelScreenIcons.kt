package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Cached singleton lambda for the admin panel screen's refresh icon.
// Defined once at file level so the argument is a single stable instance.
internal val refreshIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "Refresh", tint = Color.White)
}
