package com.example

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.lifecycle.ViewModelProvider
import com.example.viewmodel.ArrowDashViewModel
import io.supabase.standin.SupabaseServerStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the back-end stand-in and MainActivity, and gives the view model the app itself creates. */
object TestApp {
    fun start(): Pair<MainActivity, ArrowDashViewModel> {
        SupabaseServerStandIn.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val viewModel = ViewModelProvider.create(activity)[ArrowDashViewModel::class]
        await { viewModel.uiState.value.isLoaded }
        return activity to viewModel
    }

    fun signedIn(name: String, email: String): ArrowDashViewModel {
        val viewModel = start().second
        val token = com.google.android.libraries.identity.googleid.GoogleSignInStandIn.signIn(name, email).idToken
        viewModel.signInWithGoogleAccount(name, email, token)
        await { viewModel.uiState.value.isSignedIn && SupabaseServerStandIn.players.containsKey(email) }
        settle()
        return viewModel
    }

    /** Runs the main looper until cond holds, letting the IO threads and the stand-in answer. */
    fun await(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
        }
    }

    /** Runs the main looper (and the composition, when given) for ms of real time. */
    fun settle(ms: Long = 600, compose: ComposeContentTestRule? = null) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            compose?.waitForIdle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }
}
