package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Cached singleton lambda for the mail screen's delete icon, with a fixed size
// and white tint. Defined once at file level so the argument is a single
// stable instance.
internal val deleteOutlineIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.DeleteOutline,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = Color.White
    )
}
