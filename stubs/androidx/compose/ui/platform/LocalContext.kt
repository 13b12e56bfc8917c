/*
 * Stand-in for the Android-only LocalContext of androidx.compose.ui, which the desktop Compose
 * artifacts lack. The activity stand-in's setContent provides it.
 */
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
