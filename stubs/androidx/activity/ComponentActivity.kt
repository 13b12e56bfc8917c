/*
 * Stand-in for androidx.activity's ComponentActivity, which no reachable registry serves: an
 * Activity that is a LifecycleOwner and ViewModelStoreOwner, keeps the content that setContent
 * gives it so the start can show it, and hands back presses to the BackHandlers on screen.
 */
package androidx.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore = ViewModelStore()

    /** Creates a view model from its (Application) constructor, or its empty one. */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            val type = modelClass.java
            return type.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Application::class.java)) }
                ?.let { type.cast(it.newInstance(application)) }
                ?: type.getDeclaredConstructor().newInstance()
        }
    }

    /** The content that setContent was given; the start composes it. */
    var content: (@Composable () -> Unit)? = null

    /** Enabled back handlers, the latest last. */
    val backHandlers = mutableListOf<BackEntry>()

    class BackEntry(var enabled: Boolean, var onBack: () -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() { super.onStart(); registry.handleLifecycleEvent(Lifecycle.Event.ON_START) }
    override fun onResume() { super.onResume(); registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME) }
    override fun onPause() { registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE); super.onPause() }
    override fun onStop() { registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP); super.onStop() }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }

    @Deprecated("Back presses go to the BackHandlers on screen first")
    override fun onBackPressed() {
        val entry = backHandlers.lastOrNull { it.enabled }
        if (entry != null) entry.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }
}

/** Stand-in for androidx.activity's enableEdgeToEdge: the content already draws edge to edge here. */
fun ComponentActivity.enableEdgeToEdge() {}
