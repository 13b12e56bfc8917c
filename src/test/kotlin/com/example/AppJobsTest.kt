/*
 * Drives MainActivity end to end under Robolectric. Each test starts SupabaseServerStandIn, builds
 * the activity, renders its content in the compose rule, signs in through the sign-in screen and
 * taps tagged nodes. It then checks both the ArrowDashViewModel state and the server's player,
 * withdrawal and config tables. settle and TestApp.await run the main looper in real time, so work
 * on other threads and server replies can land before each check. The controller field keeps the
 * running activity so a test can send it new intents, pause, resume or press back.
 */
package com.example

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.notifications.ArrowDashMessagingService
import com.example.viewmodel.ArrowDashViewModel
import com.google.firebase.messaging.RemoteMessage
import io.supabase.standin.SupabaseServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * Renders the activity's content so nodes can be found by tag, and owns the mainClock that the
     * tests advance.
     */
    @get:Rule val compose = createComposeRule()

    private fun settle(ms: Long = 500) = TestApp.settle(ms, compose)

    /**
     * Set by each launch and null before it, so the controller!! uses are only valid after launch
     * has run.
     */
    private var controller: ActivityController<MainActivity>? = null

    /** Launches MainActivity with the intent; signIn signs in as Rui through the sign-in screen. */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN), signIn: Boolean = true, email: String = "rui@example.com"): ArrowDashViewModel {
        // The server has to be running before the activity is built, because the app may call it
        // as soon as it is created.
        SupabaseServerStandIn.start()
        // setup() takes the activity through create, start and resume before anything is rendered.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller!!.get()
        // The activity's content lambda is shown inside the rule, which is what lets the rule find
        // its nodes; content!! fails if the activity never set it.
        compose.setContent { activity.content!!() }
        settle()
        // Moving the composition clock 2500 ms brings the app past its first screen to the sign-in
        // fields filled in below.
        compose.mainClock.advanceTimeBy(2500)
        settle()
        // A ViewModelProvider on the activity returns the same ArrowDashViewModel instance the
        // screens use, so its uiState reflects every tap.
        if (!signIn) return ViewModelProvider.create(activity)[ArrowDashViewModel::class]
        compose.onNodeWithTag("sign_in_name").performTextReplacement("Rui")
        compose.onNodeWithTag("sign_in_email").performTextReplacement(email)
        compose.onNodeWithTag("sign_in_button").performClick()
        // A longer wait lets the sign-in round trip and the move to the home screen finish.
        settle(1500)
        return ViewModelProvider.create(activity)[ArrowDashViewModel::class]
    }

    @Test fun levelIsWonWithBoostersAndThePlayerMovesOn() {
        val vm = launch()
        val energy = vm.uiState.value.energy
        compose.onNodeWithTag("home_play_button").performClick()
        settle()
        // Starting a level costs exactly one energy.
        assertEquals(energy - 1, vm.uiState.value.energy)
        // Each broom use is followed by 3000 ms on the composition clock. After three uses the
        // test expects the win dialog's claim button to exist, and claiming moves the level from 1
        // to 2.
        repeat(3) {
            compose.onNodeWithTag("booster_broom").performClick()
            compose.mainClock.advanceTimeBy(3000)
            settle()
        }
        compose.onNodeWithTag("win_mini_claim_button").performClick()
        settle()
        assertEquals(2, vm.uiState.value.level)
    }

    @Test fun pushMessagePostsANotificationThatOpensTheMail() {
        // Notification posting is allowed first, since newer platform versions require this
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The message carries only data keys, and mail_id is sent as the string "7".
        Robolectric.setupService(ArrowDashMessagingService::class.java)
            .onMessageReceived(RemoteMessage(mapOf("title" to "Eid bonus", "body" to "Open your inbox", "mail_id" to "7")))
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("Eid bonus", posted.extras.getString("android.title"))
        // The content intent is read back as the Intent it wraps. getIntExtra returns the default
        // -1 for a string extra, so this passes only if the id was stored as an int.
        val opened = shadowOf(posted.contentIntent).savedIntent
        assertEquals(7, opened.getIntExtra("open_mail_id", -1))
    }

    @Test fun mailIdFromTheNotificationOpensThatMail() {
        // A signed-in launch supplies the first mail's id. The second launch skips the sign-in
        // screen and passes that id as the open_mail_id extra.
        val first = launch().uiState.value.mails.first()
        val vm = launch(Intent(Intent.ACTION_MAIN).putExtra("open_mail_id", first.id), signIn = false)
        // The inbox's clear-read button shows the mail screen opened from the extra, and the mail
        // is already marked read.
        compose.onNodeWithTag("mail_clear_read").assertExists()
        assertTrue(vm.uiState.value.mails.first { it.id == first.id }.isRead)
    }

    @Test fun referralLinkLinksTheInviter() {
        // The inviter account is created on the server through its own activity first, so its
        // invite code exists.
        TestApp.signedIn("Ref", "ref@example.com")
        val code = SupabaseServerStandIn.players.getValue("ref@example.com").inviteCode
        val vm = launch()
        // The link reaches the running activity as a new intent, with the code in lower case. The
        // awaits below expect the code back in the server's original form.
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("arrowdash://invite?code=${code.lowercase()}")))
        settle()
        TestApp.await { vm.uiState.value.inviterCode == code }
        // The local code shows first; the server-side link is awaited separately because it lands
        // later.
        TestApp.await { SupabaseServerStandIn.players.getValue("rui@example.com").inviter?.email == "ref@example.com" }
        compose.onNodeWithTag("home_invite").performClick()
        settle()
        compose.onNodeWithTag("invite_inviter").assertExists()
    }

    @Test fun inviterCodeTypedOnTheInviteScreenLinksTheInviterButNotTheOwnCode() {
        TestApp.signedIn("Ali", "ali@example.com")
        val code = SupabaseServerStandIn.players.getValue("ali@example.com").inviteCode
        val vm = launch(email = "bea@example.com")
        tap("home_invite")
        // The player's own code is entered first, and the toast shows it is refused.
        compose.onNodeWithTag("invite_code_field").performTextReplacement(vm.uiState.value.inviteCode)
        tap("invite_activate_button")
        assertEquals("You cannot enter your own referral code!", vm.uiState.value.statusToast)
        // The inviter's code is then typed in lower case and is accepted.
        compose.onNodeWithTag("invite_code_field").performTextReplacement(code.lowercase())
        tap("invite_activate_button")
        TestApp.await { SupabaseServerStandIn.players.getValue("bea@example.com").inviter?.email == "ali@example.com" }
        compose.onNodeWithTag("invite_inviter").assertExists()
        // Back from the invite screen returns to home.
        @Suppress("DEPRECATION") controller!!.get().onBackPressed()
        settle()
        compose.onNodeWithTag("home_invite").assertExists()
    }

    private fun tap(tag: String, scroll: Boolean = false) {
        // Scrolls first, so a node below the visible area is brought into view before the click.
        if (scroll) compose.onNodeWithTag(tag).performScrollTo()
        compose.onNodeWithTag(tag).performClick()
        settle()
    }

    @Test fun taskScreenWatchVideoEarnsThroughTheRewardedAd() {
        val vm = launch()
        val ads = vm.uiState.value.totalAdsWatched
        tap("home_tasks")
        tap("task_btn_watch")
        // The rewarded ad pays asynchronously, so the watch count is awaited. The total ad count
        // must rise by one as well.
        TestApp.await { vm.uiState.value.watchVideoCount == 1 }
        assertEquals(ads + 1, vm.uiState.value.totalAdsWatched)
    }

    @Test fun shopScreenRedeemsTheStarterPack() {
        val vm = launch()
        // 150 tickets are granted directly. The test expects the first shop item to add 2370 money
        // and leave 50 tickets.
        vm.claimMatchBonus(0.0, 0, 150)
        val money = vm.uiState.value.money
        tap("home_shop")
        tap("shop_redeem_1")
        assertEquals(money + 2370.0, vm.uiState.value.money, 0.001)
        assertEquals(50, vm.uiState.value.tickets)
    }

    @Test fun settingScreenTogglesSoundAndSignsOut() {
        val vm = launch()
        val sound = vm.uiState.value.soundEnabled
        tap("home_settings")
        tap("setting_sound_toggle")
        assertEquals(!sound, vm.uiState.value.soundEnabled)
        tap("setting_signout_button")
        compose.onNodeWithTag("sign_in_name").assertExists()
    }

    @Test fun moneyWithdrawScreenSavesTheMethodAndRefusesTooLowABalance() {
        val vm = launch()
        tap("home_cash_pill")
        // Both fields are scrolled into view before typing, and saving stores the phone number in
        // state.
        compose.onNodeWithTag("withdraw_phone").performScrollTo().performTextReplacement("03001234567")
        compose.onNodeWithTag("withdraw_name").performScrollTo().performTextReplacement("Rui Khan")
        tap("withdraw_save_method", scroll = true)
        assertEquals("03001234567", vm.uiState.value.phoneNumber)
        // A full cash withdrawal with the player's balance is refused with a toast. The first
        // ticket tier adds no record either.
        tap("withdraw_full_button", scroll = true)
        assertTrue(vm.uiState.value.statusToast!!.contains("4"))
        tap("withdraw_tab_tickets", scroll = true)
        tap("withdraw_tier_1", scroll = true)
        assertTrue(vm.uiState.value.records.isEmpty())
    }

    @Test fun diamondWithdrawScreenAsksForAnAccountFirst() {
        val vm = launch()
        tap("home_diamond_pill")
        // With no saved account, the request only raises a toast that mentions Account.
        tap("diamond_withdraw_button")
        assertTrue(vm.uiState.value.statusToast!!.contains("Account"))
        assertTrue(vm.uiState.value.records.isEmpty())
    }

    @Test fun adGuideOpensFromTheInboxAndItsVideoPays() {
        val vm = launch()
        tap("home_mail")
        // The guide opened from the inbox pays through the same watch count as the task video.
        tap("mail_open_guide")
        tap("admob_watch")
        TestApp.await { vm.uiState.value.watchVideoCount == 1 }
        tap("admob_refresh")
        compose.onNodeWithTag("admob_status").assertExists()
    }

    @Test fun adminPanelPublishesAnInboxNotice() {
        // isAdmin holds only for a signed-in email matching ADMIN_EMAIL, ignoring case, and the
        // test expects the admin panel button for that user.
        launch(email = com.example.viewmodel.ADMIN_EMAIL)
        tap("home_settings")
        tap("setting_admin_panel_button")
        tap("admin_tab_2")
        compose.onNodeWithTag("admin_notice_title").performTextReplacement("Patch day")
        compose.onNodeWithTag("admin_notice_body").performTextReplacement("New levels are out")
        tap("admin_publish")
        // Publishing is confirmed by the notice title appearing in the server's appConfig rows.
        TestApp.await { SupabaseServerStandIn.appConfig.any { it.payload.optString("title") == "Patch day" } }
    }

    @Test fun musicFollowsTheSettingAndStopsWhenTheAppPauses() {
        val vm = launch()
        // SoundEffectManager.isMusicPlaying is a shared flag read directly. Music is switched on
        // first if the saved setting had it off.
        if (!vm.uiState.value.musicEnabled) vm.toggleMusic()
        settle()
        assertTrue(com.example.audio.SoundEffectManager.isMusicPlaying)
        controller!!.pause()
        assertFalse(com.example.audio.SoundEffectManager.isMusicPlaying)
        controller!!.resume()
        settle()
        vm.toggleMusic()
        settle()
        assertFalse(com.example.audio.SoundEffectManager.isMusicPlaying)
    }

    @Test fun tappingArrowsOnTheBoardFreesTheFreeOneAndCostsAChanceForABlockedOne() {
        val vm = launch()
        val engine = com.example.game.ArrowPuzzleEngine
        // Scans from the current level to 60 for the first level that has an arrow findBlocker
        // reports as blocked; first throws if there is none.
        val number = (vm.uiState.value.level..60).first { n ->
            engine.generateLevel(n).let { l -> l.arrows.any { engine.findBlocker(it, l.arrows, l.gridSize) != null } }
        }
        // Each completeLevel(0.0) call raises the level by one and pays nothing.
        while (vm.uiState.value.level < number) vm.completeLevel(0.0)
        settle()
        tap("home_play_button")
        // Regenerating the level here relies on generateLevel giving the same arrows for the same
        // number as the board shows.
        val level = engine.generateLevel(number)
        val blocked = level.arrows.first { engine.findBlocker(it, level.arrows, level.gridSize) != null }
        val free = level.arrows.first { engine.isClear(it, level.arrows, level.gridSize) }
        fun tapCell(cell: com.example.game.GridPos) = compose.onNodeWithTag("arrow_puzzle_board").performTouchInput {
            // Taps the cell's centre, (x + 0.5) * width / gridSize. For example, on a 500 px board
            // with grid 5, x = 1 gives 150 px.
            click(Offset((cell.x + 0.5f) * width / level.gridSize, (cell.y + 0.5f) * height / level.gridSize))
        }
        tapCell(blocked.cells.first())
        settle()
        // One blocked tap leaves 2 chances.
        compose.onNodeWithText("Blocked! 2 chances left", substring = true).assertExists()
        tapCell(free.cells.first())
        compose.mainClock.advanceTimeBy(2000)
        settle()
        // After the free arrow has 2000 ms to leave, the counter reads 1 of the level's arrow
        // count.
        compose.onNodeWithText("1 / ${level.arrows.size}", substring = true).assertExists()
    }
}
