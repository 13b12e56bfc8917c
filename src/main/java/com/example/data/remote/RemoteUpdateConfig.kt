/*
 * Immutable holder of a minimum version code, an APK URL and two message strings.
 */
package com.example.data.remote

data class RemoteUpdateConfig(
    val minVersionCode: Int,
    val apkUrl: String,
    val messageEn: String,
    val messageRomanUrdu: String
)
