/*
 * Player profile as held remotely: identity, invite code, level, currency balances, ads watched, a
 * nullable lastChestDate and the oncePack flag.
 */
package com.example.data.remote

data class RemotePlayerProfile(
    val id: String,
    val name: String,
    val inviteCode: String,
    val level: Int,
    val money: Double,
    val diamonds: Int,
    val tickets: Int,
    val clubPoints: Int,
    val adsWatched: Int,
    val lastChestDate: String?,
    val oncePack: Boolean
)
