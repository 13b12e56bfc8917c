/*
 * Finds the Activity behind a Compose context, unwrapping ContextWrappers; ads need it to show.
 */
package com.example.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

fun Context.findActivity(): Activity {
    var ctx: Context = this
    while (ctx !is Activity) {
        ctx = (ctx as? ContextWrapper)?.baseContext ?: error("No Activity behind $this")
    }
    return ctx
}
