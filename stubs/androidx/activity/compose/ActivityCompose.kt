/*
 * Stand-in for androidx.activity:activity-compose (not served): setContent keeps the composable on
 * the activity with the locals an Android host gives it, BackHandler registers with the activity,
 * and rememberLauncherForActivityResult answers a contract at once.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalLifecycleOwner provides activity,
            LocalViewModelStoreOwner provides activity
        ) { content() }
    }
}

/**
 * The library's BackHandler throws when no back-dispatcher owner is provided; here, if
 * LocalContext is not a ComponentActivity, the entry is never registered and no error is raised.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack = rememberUpdatedState(onBack)
    val activity = LocalContext.current as? ComponentActivity
    val entry = remember { ComponentActivity.BackEntry(enabled) { currentOnBack.value() } }
    SideEffect { entry.enabled = enabled }
    DisposableEffect(activity) {
        activity?.backHandlers?.add(entry)
        onDispose { activity?.backHandlers?.remove(entry) }
    }
}

class ManagedActivityResultLauncher<I, O>(private val answer: (I) -> O, private val onResult: (O) -> Unit) {
    fun launch(input: I) = onResult(answer(input))
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit
): ManagedActivityResultLauncher<I, O> {
    val context = LocalContext.current
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(contract) {
        ManagedActivityResultLauncher({ contract.answer(context, it) }) { currentOnResult.value(it) }
    }
}
