/*
 * Copies the UI state into a mutable preferences map, one key per field. Mails, the force-update
 * config, records and referrals are serialized to JSON strings through the view model's encoders.
 * For a signed-in user with a non-blank email, it also writes a full state snapshot under a key
 * derived from that email, so each account's data sits under its own key.
 */
package com.example.viewmodel

import androidx.datastore.preferences.core.MutablePreferences
import com.example.viewmodel.ArrowDashViewModel.Keys

/**
 * Only sets keys and never removes any, so keys not written here keep whatever value the map
 * already held.
 */
fun savePreferences(prefs: MutablePreferences, s: ArrowDashUiState, model: ArrowDashViewModel) {
    prefs[Keys.SIGNED_IN] = s.isSignedIn
    prefs[Keys.USER_NAME] = s.userName
    prefs[Keys.USER_EMAIL] = s.userEmail
    prefs[Keys.INVITE_CODE] = s.inviteCode
    prefs[Keys.MONEY] = s.money
    prefs[Keys.DIAMONDS] = s.diamonds
    prefs[Keys.TICKETS] = s.tickets
    prefs[Keys.ENERGY] = s.energy
    prefs[Keys.LAST_ENERGY_REGEN_MS] = s.lastEnergyRegenMs
    prefs[Keys.LEVEL] = s.level
    prefs[Keys.PHONE] = s.phoneNumber
    prefs[Keys.ACCOUNT_NAME] = s.accountName
    prefs[Keys.WALLET_PROVIDER] = s.walletProvider
    prefs[Keys.INVITER] = s.inviterCode
    prefs[Keys.WEBSITE_REF] = s.websitePickedReferral
    prefs[Keys.MUSIC] = s.musicEnabled
    prefs[Keys.SOUND] = s.soundEnabled
    prefs[Keys.LANGUAGE] = s.language
    prefs[Keys.LAST_TASK_RESET_DAY] = s.lastTaskResetDay
    prefs[Keys.LAST_DAILY_CHEST_DAY] = s.lastDailyChestDay
    prefs[Keys.LAST_CLUB_CHECKIN_DAY] = s.lastClubCheckInDay
    prefs[Keys.WATCH_VIDEO] = s.watchVideoCount
    prefs[Keys.TOTAL_ADS] = s.totalAdsWatched
    prefs[Keys.PASS_LEVEL] = s.passLevelCount
    prefs[Keys.OPEN_GIFT] = s.openGiftCount
    prefs[Keys.REFILL_ENERGY] = s.refillEnergyCount
    prefs[Keys.USE_ITEM] = s.useItemCount
    prefs[Keys.INVITE_COUNT] = s.inviteCount
    prefs[Keys.ONLINE_SEC] = s.onlineSeconds
    prefs[Keys.CLAIMED_TASKS] = s.claimedTaskIds
    prefs[Keys.READ_MAIL_IDS] = s.readMailIds
    prefs[Keys.CLEARED_MAIL_IDS] = s.clearedMailIds
    prefs[Keys.LAST_NOTIFIED_MAIL_ID] = s.lastNotifiedMailId
    // Only mails with ids from 1000 up are stored under the remote mails key
    prefs[Keys.REMOTE_MAILS_JSON] = model.encodeMailsJson(s.mails.filter { it.id >= 1000 })
    // Structured values are stored as single JSON strings under one key each, and they are rebuilt
    // only through matching decoders.
    prefs[Keys.FORCE_UPDATE_JSON] = model.encodeForceUpdateJson(s.forceUpdateConfig)
    prefs[Keys.RECORDS_JSON] = model.encodeRecordsJson(s.records)
    prefs[Keys.REFERRALS_JSON] = model.encodeReferralsJson(s.referrals)
    prefs[Keys.REDEEMED_ONCE] = s.redeemedOnceOffer
    prefs[Keys.UNCLAIMED_CLAIMED] = s.unclaimedBonusClaimed
    // Skipped when signed out or when the email is blank, so no snapshot is written under a key
    // derived from an empty address.
    if (s.isSignedIn && s.userEmail.isNotBlank()) {
        prefs[snapshotKeyFor(s.userEmail)] = model.encodeUserSnapshot(s)
    }
}
