/*
 * Checks the first run. After 2500 ms on the composition clock the sign-in screen shows, and
 * signing in with a name and email reaches home, seen by its play button.
 */
package com.example

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createComposeRule()

    private fun settle() = TestApp.settle(500, compose)

    @Test fun startsAtSplashThenSignsInToHome() {
        io.supabase.standin.SupabaseServerStandIn.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // content!! fails if the activity never set its content lambda.
        compose.setContent { activity.content!!() }
        settle()
        compose.mainClock.advanceTimeBy(2500)
        settle()
        compose.onNodeWithTag("sign_in_name").performTextReplacement("Ali")
        compose.onNodeWithTag("sign_in_email").performTextReplacement("ali@example.com")
        compose.onNodeWithTag("sign_in_button").performClick()
        settle()
        compose.onNodeWithTag("home_play_button").assertExists()
    }
}
