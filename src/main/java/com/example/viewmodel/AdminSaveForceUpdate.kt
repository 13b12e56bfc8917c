/*
 * Forwards each field of a force-update config to the remote admin call, matching them to its
 * named parameters.
 */
package com.example.viewmodel

import com.example.data.remote.RemoteUpdateConfig
import com.example.data.remote.SupabaseClient

internal suspend fun adminSaveForceUpdate(cfg: RemoteUpdateConfig) {
    SupabaseClient.adminSaveForceUpdate(
        minVersionCode = cfg.minVersionCode,
        apkUrl = cfg.apkUrl,
        messageEn = cfg.messageEn,
        messageRomanUrdu = cfg.messageRomanUrdu,
    )
}
