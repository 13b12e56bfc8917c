/*
 * Holds shared top-level definitions for the view model. These are the preferences DataStore on
 * Context, the heart regeneration interval, the default ticket withdrawal tiers, the per-account
 * snapshot key builder and the default inbox messages. snapshotKeyFor pairs with the view model's
 * signOut, which writes each account's snapshot under that key.
 */

package com.example.viewmodel

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import java.util.Locale

const val ADMIN_EMAIL = "admin@arrowdash.example"

/**
 * The preferencesDataStore delegate keeps a single DataStore instance for the file name, so every
 * access through Context.dataStore shares the same store.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "arrow_dash_prefs")

/**
 * 12 * 60 * 1000 = 720000 ms, one life every twelve minutes.
 */
const val HEART_REGEN_INTERVAL_MS = 12 * 60 * 1000L // 12 Minutes per life

/**
 * Six tiers with ids 1 to 6, listed in ascending order of their numeric values.
 */
val defaultTicketTiers: List<TicketWithdrawTier> = listOf(
    TicketWithdrawTier(1, "Rs475", 475.0, 150),
    TicketWithdrawTier(2, "Rs2.37k", 2370.0, 750),
    TicketWithdrawTier(3, "Rs4.75k", 4750.0, 1500),
    TicketWithdrawTier(4, "Rs9.5k", 9500.0, 3000),
    TicketWithdrawTier(5, "Rs19k", 19000.0, 6000),
    TicketWithdrawTier(6, "Rs38k", 38000.0, 12000)
)

// Per-account snapshot key built from the normalized e-mail
internal fun snapshotKeyFor(email: String): Preferences.Key<String> {
    val clean = email.trim().lowercase(Locale.US)
    return stringPreferencesKey("user_snapshot_" + clean)
}

/**
 * When ur is true the messages are in Urdu, otherwise in English; either way the result holds two
 * unread mails with ids 1 and 2.
 */
internal fun defaultMails(ur: Boolean = false): List<MailItem> {
    return if (ur) {
        listOf(
            MailItem(1, "ایرو ڈیش میں خوش آمدید!", "ایرو ڈیش ٹیم", "کھیلنے کا شکریہ! لامحدود اسٹیجز اور انعامات آپ کے منتظر ہیں...", 
                "معزز کھلاڑی،\n\nایرو ڈیش آرکیڈ میں خوش آمدید! درست ترتیب میں کھلے ہوئے تیر والے بلاکس پر ٹیپ کر کے لامحدود اسٹیجز مکمل کریں اور کیش، ڈائمنڈز اور سنہری ٹکٹس جیتیں۔", "12/12/2026\n15:18:31", false),
            MailItem(2, "روزانہ خزانہ اور ایرو کلب", "سسٹم اطلاع", "اپنا ڈیلی چیسٹ کھولیں اور 10 کھلاڑیوں کی کلب رینکنگ میں آگے بڑھیں...", 
                "سلام کھلاڑی!\n\nفوری گرین کیش اور بلیو منی کے لیے ہر روز ہوم اسکرین پر ڈیلی چیسٹ کھولیں، اور 10 کھلاڑیوں کے ایرو کلب لیڈر بورڈ پر #1 تک پہنچیں!", "12/12/2026\n10:00:00", false)
        )
    } else {
        listOf(
            MailItem(1, "Welcome to Arrow Dash!", "Arrow Dash Team", "Thank you for playing! Unlimited stages & rewards await...", 
                "Dear Player,\n\nWelcome to Arrow Dash Arcade! Tap unblocked arrow blocks in the right order to clear unlimited stages and collect Cash, Diamonds, and Golden Tickets.", "12/12/2026\n15:18:31", false),
            MailItem(2, "Daily Chest & Arrow Club", "System Notice", "Claim your Daily Chest & climb the 10-player Club ranking...", 
                "Hello Player!\n\nOpen your Home Daily Chest every day for bonus Green Cash & Blue Money, and climb to #1 on the 10-player Arrow Club leaderboard!", "12/12/2026\n10:00:00", false)
        )
    }
}
