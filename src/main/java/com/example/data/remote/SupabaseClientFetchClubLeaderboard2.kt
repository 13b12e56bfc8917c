/*
 * Calls the get_club_leaderboard RPC with an empty argument object and turns the returned JSON
 * array into name and points pairs, in the order the server sends them.
 */
package com.example.data.remote

/** Club leaderboard as (name, club_points) pairs; the current player's name is tagged "(You)". */
private suspend fun fetchClubLeaderboard(): Result<List<Pair<String, Int>>> {
    if (!SupabaseClient.isConfigured()) return Result.failure(IllegalStateException("offline"))
    return try {
        val resp = SupabaseClient.callRpc("get_club_leaderboard", "{}")
        // Result.map rethrows exceptions from its transform, so a JSON parse error reaches the
        // outer catch and becomes a failure.
        resp.map { raw ->
            val arr = org.json.JSONArray(raw)
            val out = mutableListOf<Pair<String, Int>>()
            for (i in 0 until arr.length()) {
                val row = arr.getJSONObject(i)
                val name = row.optString("name", "Player")
                val pts = row.optInt("club_points", 0)
                val isMe = row.optBoolean("is_me", false)
                // A row with is_me true and name X becomes "X (You)".
                out.add((if (isMe) "$name (You)" else name) to pts)
            }
            out
        }
    } catch (e: Exception) { Result.failure(e) }
}
