/*
 * Tests ArrowDashViewModel against SupabaseServerStandIn. Each test signs in through TestApp,
 * calls view-model methods directly and checks both uiState and the server's rows, awaiting the
 * server side because it lands later. Some tests call SupabaseClient directly to see which
 * requests the server turns down. Others change the server URL or admin email to make calls fail,
 * restoring them in finally.
 */
package com.example.viewmodel

import com.example.TestApp
import com.example.TestApp.await
import com.example.TestApp.settle
import com.example.data.remote.SupabaseClient
import io.supabase.standin.SupabaseServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArrowDashViewModelTest {
    /**
     * getValue throws if the server never created a player for that email.
     */
    private fun player(email: String) = SupabaseServerStandIn.players.getValue(email)

    @Test fun signInCreatesTheServerPlayerAndSignOutEndsTheSession() {
        val vm = TestApp.signedIn("Sara", "sara@example.com")
        assertEquals("Sara", vm.uiState.value.userName)
        assertEquals("Sara", player("sara@example.com").name)
        vm.signOut()
        await { !vm.uiState.value.isSignedIn }
    }

    @Test fun levelCompletePaysTheMultipliedRewardHereAndOnTheServer() {
        val vm = TestApp.signedIn("Lev", "lev@example.com")
        val before = vm.uiState.value
        // Pays 40 × 2 = 80 money and raises the level. The server level reaching 2 is awaited
        // before the server's diamonds are read.
        vm.completeLevel(40.0, 2)
        assertEquals(before.money + 80.0, vm.uiState.value.money, 0.001)
        assertEquals(before.level + 1, vm.uiState.value.level)
        await { player("lev@example.com").level == 2 }
        assertEquals(30, player("lev@example.com").diamonds)
    }

    @Test fun dailyChestPaysOncePerDay() {
        val vm = TestApp.signedIn("Chet", "chet@example.com")
        val money = vm.uiState.value.money
        vm.claimHomeBonusChest()
        vm.claimHomeBonusChest()
        // Two claims on the same day pay once: money rises by 237.5, not 475, and the server row
        // holds that single payment.
        assertEquals(money + 237.5, vm.uiState.value.money, 0.001)
        await { player("chet@example.com").lastChestDate != null }
        assertEquals(237.5, player("chet@example.com").money, 0.001)
    }

    @Test fun matchBonusAddsAllThreeRewards() {
        val vm = TestApp.signedIn("Max", "max@example.com")
        val s = vm.uiState.value
        vm.claimMatchBonus(12.5, 20, 2)
        assertEquals(s.money + 12.5, vm.uiState.value.money, 0.001)
        assertEquals(s.diamonds + 20, vm.uiState.value.diamonds)
        assertEquals(s.tickets + 2, vm.uiState.value.tickets)
        // All three amounts are added locally at once; only the server's ticket count is awaited.
        await { player("max@example.com").tickets == 2 }
    }

    @Test fun watchVideoTaskCanBeClaimedOnlyWhenDone() {
        val vm = TestApp.signedIn("Tia", "tia@example.com")
        vm.claimTaskReward("watch")
        // A claim before the mission is done is ignored. Five watch completions make it claimable,
        // and the claim then adds 238 diamonds.
        assertFalse(vm.getTasks().first { it.id == "watch" }.isClaimed)
        repeat(5) { vm.completeWatchVideoTask() }
        val diamonds = vm.uiState.value.diamonds
        vm.claimTaskReward("watch")
        assertTrue(vm.getTasks().first { it.id == "watch" }.isClaimed)
        assertEquals(diamonds + 238, vm.uiState.value.diamonds)
    }

    @Test fun adRewardIsCountedOnTheServerAfterAnExpiredTokenIsRefreshed() {
        val vm = TestApp.signedIn("Ada", "ada@example.com")
        val ads = vm.uiState.value.totalAdsWatched
        val expired = SupabaseClient.accessToken
        // Dropping the current token from the server's sessions means the server no longer accepts
        // it. The local count still rises at once. The server count reaches 1 only after
        // SupabaseClient holds a new token, and the last line checks that token is different and
        // known to the server.
        SupabaseServerStandIn.sessions.remove(expired)
        vm.recordAdWatched()
        assertEquals(ads + 1, vm.uiState.value.totalAdsWatched)
        await { player("ada@example.com").adsWatched == 1 }
        assertTrue(SupabaseClient.accessToken != expired && SupabaseServerStandIn.sessions.containsKey(SupabaseClient.accessToken))
    }

    @Test fun shopRedeemNeedsTicketsAndTheStarterPackIsOnce() {
        val vm = TestApp.signedIn("Sho", "sho@example.com")
        vm.redeemShopItem(100, 2370.0, true)
        // With no tickets the redeem pays nothing. With 250 tickets the once-only pack goes
        // through once, leaving 250 − 100 = 150.
        assertEquals(0.0, vm.uiState.value.money, 0.001)
        vm.claimMatchBonus(0.0, 0, 250)
        vm.redeemShopItem(100, 2370.0, true)
        vm.redeemShopItem(100, 2370.0, true)
        assertEquals(150, vm.uiState.value.tickets)
        assertTrue(vm.uiState.value.redeemedOnceOffer)
        await { player("sho@example.com").oncePack }
    }

    @Test fun energyRunsOutAndRefills() {
        val vm = TestApp.signedIn("Eve", "eve@example.com")
        // Calls until it returns false, which the test expects to happen exactly when energy is 0.
        while (vm.consumeOneEnergyOnPlay()) Unit
        assertEquals(0, vm.uiState.value.energy)
        vm.refillEnergy()
        assertTrue(vm.uiState.value.energy > 0)
    }

    @Test fun mailIsMarkedReadAndReadMailIsCleared() {
        val vm = TestApp.signedIn("Mia", "mia@example.com")
        val mails = vm.uiState.value.mails
        assertTrue(mails.isNotEmpty())
        vm.markMailRead(mails.first().id)
        assertTrue(vm.uiState.value.mails.first { it.id == mails.first().id }.isRead)
        vm.clearReadMails()
        // A mail marked read is removed from the list by clearReadMails.
        assertTrue(vm.uiState.value.mails.none { it.id == mails.first().id })
    }

    @Test fun inviterCodeLinksTheFriendWhoAppearsInTheReferrals() {
        TestApp.signedIn("Ina", "ina@example.com")
        val code = player("ina@example.com").inviteCode
        val friend = TestApp.signedIn("Fay", "fay@example.com")
        friend.activateInviterCode(code)
        assertEquals(code, friend.uiState.value.inviterCode)
        // Server identity is checked with ===, meaning the same stored player object. A new
        // sign-in as the inviter builds a new activity and view model, which must load the friend
        // from the server.
        await { player("fay@example.com").inviter === player("ina@example.com") }
        val inviter = TestApp.signedIn("Ina", "ina@example.com")
        await { inviter.uiState.value.referrals.any { it.name == "Fay" } }
    }

    @Test fun websiteReferralCodeIsTakenAsTheInviter() {
        TestApp.signedIn("Web", "web@example.com")
        val code = player("web@example.com").inviteCode
        val vm = TestApp.signedIn("Lin", "lin@example.com")
        vm.applyWebsiteReferralCode(code)
        // Both the inviter code and the websitePickedReferral flag are awaited.
        await { vm.uiState.value.inviterCode == code && vm.uiState.value.websitePickedReferral }
    }

    @Test fun withdrawalsNeedAValidMethodAndEnoughBalance() {
        val vm = TestApp.signedIn("Wes", "wes@example.com")
        // The phone "12345" with a one-word name is rejected, so the diamond request finds no
        // method and adds no record. With a valid method, a full cash request at zero money still
        // adds none.
        assertFalse(vm.saveWithdrawalMethod("JazzCash", "12345", "Wes"))
        vm.requestDiamondWithdraw()
        assertTrue(vm.uiState.value.records.isEmpty())
        assertTrue(vm.saveWithdrawalMethod("JazzCash", "0300-1234567", "Wes Khan"))
        vm.requestFullCashWithdraw()
        assertTrue(vm.uiState.value.records.isEmpty())
        vm.claimMatchBonus(0.0, 1200, 0)
        // The server balance is awaited before the request, because the server decides the
        // withdrawal. Only then does a Diamond row appear, along with one local record.
        await { player("wes@example.com").diamonds == 1200 }
        vm.requestDiamondWithdraw()
        await { SupabaseServerStandIn.withdrawals.any { it.player.email == "wes@example.com" && it.type == "Diamond" } }
        assertEquals(1, vm.uiState.value.records.size)
    }

    @Test fun settingsToggleAndLanguageSwitchesTheStrings() {
        val vm = TestApp.signedIn("Set", "set@example.com")
        val music = vm.uiState.value.musicEnabled
        val sound = vm.uiState.value.soundEnabled
        vm.toggleMusic()
        vm.toggleSound()
        vm.setLanguage("Urdu")
        assertEquals(!music, vm.uiState.value.musicEnabled)
        assertEquals(!sound, vm.uiState.value.soundEnabled)
        // strings is derived from language through stringsFor, so setLanguage alone flips isUrdu.
        assertTrue(vm.uiState.value.strings.isUrdu)
    }

    @Test fun adminDashboardNoticesForceUpdateAndPayoutStatus() {
        val player = TestApp.signedIn("Pay", "pay@example.com")
        player.claimMatchBonus(0.0, 1500, 0)
        await { player("pay@example.com").diamonds == 1500 }
        player.saveWithdrawalMethod("Easypaisa", "03001112222", "Pay Ali")
        // Leaves a pending diamond withdrawal from a second account for the admin to find.
        player.requestDiamondWithdraw()
        await { SupabaseServerStandIn.withdrawals.any { it.player.email == "pay@example.com" } }
        val admin = TestApp.signedIn("Boss", ADMIN_EMAIL)
        assertTrue(admin.uiState.value.isAdmin)
        admin.loadAdminDashboard()
        await { admin.uiState.value.adminDashboard?.withdrawals?.any { it.userEmail == "pay@example.com" } == true }
        val entry = admin.uiState.value.adminDashboard!!.withdrawals.first { it.userEmail == "pay@example.com" }
        admin.adminUpdateWithdrawalStatus(entry.id, "Success")
        await { SupabaseServerStandIn.withdrawals.first { it.id == entry.id }.status == "Success" }
        admin.adminSendInboxNotice("Eid", "Team", "Eid bonus tonight")
        await { SupabaseServerStandIn.appConfig.any { it.kind == "mail" && it.payload.optString("title") == "Eid" } }
        val noticeId = SupabaseServerStandIn.appConfig.first { it.payload.optString("title") == "Eid" }.id
        // The delete is given the row id plus 1000, the form the test expects a notice to have as
        // a mail id; the next test deletes by a mail id taken from uiState.
        admin.adminDeleteInboxNotice(noticeId + 1000)
        await { SupabaseServerStandIn.appConfig.none { it.payload.optString("title") == "Eid" } }
        // A minimum version of 999 exceeds APP_VERSION_CODE 1, so requiresForceUpdate becomes true
        // once the player refreshes the config.
        admin.adminSaveForceUpdate(999, "https://downloads.example/app", "Please update", "Update karein")
        await { SupabaseServerStandIn.appConfig.any { it.kind == "update" } }
        player.refreshAppConfigAndNotify()
        await { player.uiState.value.requiresForceUpdate }
        settle()
    }

    @Test fun failedCallsComeBackAsFailuresAndRefusedNoticesAreNotShownAsDone() {
        val admin = TestApp.signedIn("Boss", ADMIN_EMAIL)
        val url = System.getProperty("supabase.url")
        // Points the client at a URL containing a space. The test expects claimDailyChest to
        // return a failed Result rather than throw.
        System.setProperty("supabase.url", "https://arrow dash.example")
        try {
            assertTrue(kotlinx.coroutines.runBlocking { SupabaseClient.claimDailyChest() }.isFailure)
        } finally {
            System.setProperty("supabase.url", url)
        }
        admin.adminSendInboxNotice("Kept", "Team", "Published")
        await { admin.uiState.value.mails.any { it.title == "Kept" } }
        val kept = admin.uiState.value.mails.first { it.title == "Kept" }.id
        // With a different admin email the server refuses this admin. The refused notice must not
        // show and the kept one must survive the refused delete, so local mails change only after
        // the server agrees.
        SupabaseServerStandIn.adminEmail = "nobody@example.com"
        try {
            admin.adminSendInboxNotice("Lost", "Team", "Never published")
            admin.adminDeleteInboxNotice(kept)
            settle()
            assertTrue(admin.uiState.value.mails.none { it.title == "Lost" })
            assertTrue(admin.uiState.value.mails.any { it.id == kept })
        } finally {
            SupabaseServerStandIn.adminEmail = ADMIN_EMAIL
        }
    }

    /**
     * Calls SupabaseClient directly on the session the last sign-in left. A second chest on the
     * same day, an unknown code, the player's own code, a 150-ticket withdrawal and the admin
     * dashboard are all refused, and no withdrawal row is stored.
     */
    @Test fun theServerRefusesWhatTheRulesForbid() = kotlinx.coroutines.runBlocking {
        TestApp.signedIn("Rex", "rex@example.com")
        val own = player("rex@example.com").inviteCode
        assertTrue(SupabaseClient.claimDailyChest().isSuccess)
        assertTrue(SupabaseClient.claimDailyChest().isFailure)
        assertTrue(SupabaseClient.applyInviterCode("NOPE42").isFailure)
        assertTrue(SupabaseClient.applyInviterCode(own).isFailure)
        assertTrue(SupabaseClient.submitWithdrawal("Ticket", "JazzCash", "03001234567", "Rex", ticketCost = 150).isFailure)
        assertTrue(SupabaseClient.fetchAdminDashboard().isFailure)
        assertTrue(SupabaseServerStandIn.withdrawals.none { it.player.email == "rex@example.com" })
    }

    @Test fun withoutTheServerSignInAndRewardsStayLocal() {
        val url = System.getProperty("supabase.url")
        // start() runs while the URL is set. Clearing the property afterwards leaves sign-in and
        // completeLevel working locally, with level 1 going to 2, and no server player row is
        // created.
        val vm = TestApp.start().second
        System.clearProperty("supabase.url")
        try {
            vm.signInWithGoogleAccount("Off", "off@example.com", "token")
            await { vm.uiState.value.isSignedIn }
            vm.completeLevel(10.0, 1)
            assertEquals(2, vm.uiState.value.level)
            settle()
            assertFalse(SupabaseServerStandIn.players.containsKey("off@example.com"))
        } finally {
            System.setProperty("supabase.url", url)
        }
    }
}
