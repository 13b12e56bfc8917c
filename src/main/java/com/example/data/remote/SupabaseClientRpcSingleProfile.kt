/*
 * Calls a named database function over RPC and turns its JSON reply into a RemotePlayerProfile,
 * using a default for any field the reply leaves out.
 */
package com.example.data.remote

import org.json.JSONObject

suspend fun SupabaseClient.rpcSingleProfile(fnName: String, body: JSONObject): Result<RemotePlayerProfile> {
    // Without configuration or an access token it fails at once with an "offline" error and sends
    // no request.
    if (!isConfigured() || accessToken.isNullOrBlank()) return Result.failure(IllegalStateException("offline"))
    return callRpc(fnName, body.toString()).map {
        // Only a successful callRpc result reaches this parse; since map does not catch, a reply
        // that is not a JSON object throws out of this function.
        val obj = JSONObject(it)
        RemotePlayerProfile(
            id = obj.optString("id"),
            name = obj.optString("name", "Arrow Player"),
            inviteCode = obj.optString("invite_code", ""),
            level = obj.optInt("level", 1),
            money = obj.optDouble("money", 0.0),
            diamonds = obj.optInt("diamonds", 0),
            tickets = obj.optInt("tickets", 0),
            clubPoints = obj.optInt("club_points", 0),
            adsWatched = obj.optInt("ads_watched", 0),
            // A JSON null comes back from optString as the text "null"
            lastChestDate = obj.optString("last_chest_date").takeIf { s -> s.isNotBlank() && s != "null" },
            oncePack = obj.optBoolean("once_pack", false)
        )
    }
}
