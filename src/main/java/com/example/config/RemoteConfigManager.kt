/*
 * Fetches a JSON configuration over HTTP and turns it into a RemoteAppConfig of update settings
 * and notices, keeping the last response that parsed as a fallback. fetchRemoteConfig runs on the
 * IO dispatcher and tries the network only when a URL is set. It hands the body to
 * parseConfigJson, and only a 2xx body that parses is written to SharedPreferences. Every other
 * outcome, including a thrown exception, falls through to reading that cached string and parsing
 * it again, so parseConfigJson serves fresh and cached text alike.
 */
package com.example.config

import android.content.Context
import com.example.viewmodel.MailItem
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * RemoteConfigManager fetches the remote JSON configuration and caches the last valid response.
 */
object RemoteConfigManager {
    /**
     * This file name and key are shared by the single write and both reads below; renaming either
     * leaves any existing cache unreachable.
     */
    private const val PREFS_NAME = "arrow_dash_remote_cache"
    private const val KEY_CACHED_JSON = "cached_config_json"

    /**
     * REMOTE_CONFIG_JSON_URL: remote JSON configuration endpoint URL.
     *
     * When empty (""), no request is made and only the cached configuration is used.
     *
     * SAMPLE JSON SCHEMA:
     * {
     *   "minVersionCode": 1,
     *   "latestVersionCode": 5,
     *   "forceUpdate": true,
     *   "updateTitle": "Update Arrow Dash",
     *   "updateMessage": "Update now to continue.",
     *   "updateUrl": "https://play.google.com/store/apps/details?id=com.example",
     *   "notices": [
     *     {
     *       "id": 11,
     *       "title": "Spring Leaderboard Celebration",
     *       "sender": "Arrow Dash Developer",
     *       "body": "Get ready for the monthly leaderboard celebration starting this weekend!",
     *       "date": "Today"
     *     }
     *   ]
     * }
     */
    const val REMOTE_CONFIG_JSON_URL: String = ""

    /**
     * Fetches the remote configuration JSON on Dispatchers.IO with 5-second connect and read timeouts.
     * Falls back to the cached JSON when the URL is empty or the request fails.
     */
    suspend fun fetchRemoteConfig(context: Context): RemoteAppConfig? = withContext(Dispatchers.IO) {
        // Trimming makes a whitespace-only URL count as empty, so it takes the cache-only path.
        val urlStr = REMOTE_CONFIG_JSON_URL.trim()
        
        // If no URL is specified, load cache immediately or return null
        if (urlStr.isEmpty()) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val cachedJson = prefs.getString(KEY_CACHED_JSON, null)
            // The cached text is parsed again on each call; the result is null when nothing has
            // ever been cached.
            return@withContext if (cachedJson != null) parseConfigJson(cachedJson) else null
        }

        // Attempt fetch with short timeout safeguards
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000 // 5 seconds timeout
            connection.readTimeout = 5000
            connection.useCaches = false

            // Reading responseCode is what opens the connection, so the timeouts set above must
            // come first.
            val responseCode = connection.responseCode
            // A non-2xx code skips parsing and caching and falls through to the cached copy.
            if (responseCode in 200..299) {
                val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
                
                // Parse JSON on success
                val config = parseConfigJson(responseBody)
                // A body that fails to parse is neither returned nor cached, so a bad response
                // never replaces the last good one.
                if (config != null) {
                    // Save cache success
                    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    // apply() writes in the background, so the config is returned without waiting
                    // for the write.
                    prefs.edit().putString(KEY_CACHED_JSON, responseBody).apply()
                    return@withContext config
                }
            }
        } catch (e: Exception) {
            // Silently ignore exceptions (DNS timeout, offline CDN, invalid cert)
        } finally {
            // This runs on every exit from the try, including the early return of a fresh config.
            connection?.disconnect()
        }

        // On network failure/timeout, return cached content if available!
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cachedJson = prefs.getString(KEY_CACHED_JSON, null)
        return@withContext if (cachedJson != null) parseConfigJson(cachedJson) else null
    }

    /**
     * Safely parses the remote JSON config string into our model structures.
     */
    fun parseConfigJson(raw: String): RemoteAppConfig? {
        // Text that is not a JSON object makes the constructor throw, and the catch turns that
        // into null. Missing keys take the defaults given to the opt calls.
        return try {
            val json = JSONObject(raw)
            
            val updateInfo = RemoteUpdateInfo(
                minVersionCode = json.optInt("minVersionCode", 1),
                latestVersionCode = json.optInt("latestVersionCode", 1),
                forceUpdate = json.optBoolean("forceUpdate", false),
                updateTitle = json.optString("updateTitle", "Update Available!"),
                updateMessage = json.optString("updateMessage", "Please install the latest version of Arrow Dash to continue playing."),
                updateUrl = json.optString("updateUrl", "")
            )
            
            val noticesArray = json.optJSONArray("notices")
            val noticesList = mutableListOf<MailItem>()
            if (noticesArray != null) {
                for (i in 0 until noticesArray.length()) {
                    // Array entries that are not objects come back as null and are skipped.
                    val obj = noticesArray.optJSONObject(i)
                    if (obj != null) {
                        val id = obj.optInt("id", 0)
                        val title = obj.optString("title", "").trim()
                        val body = obj.optString("body", "").trim()
                        
                        // Skip notices without a positive id, a title or a body
                        if (id > 0 && title.isNotEmpty() && body.isNotEmpty()) {
                            // Newlines become spaces and the text is cut to 58 characters, with
                            // "..." added only when the body is longer. A 100-character body gives
                            // 58 characters plus "..." (61 in all), while a 40-character body is
                            // shown whole.
                            val noticeItem = MailItem(
                                id = id,
                                title = title,
                                sender = obj.optString("sender", "Arrow Dash Team"),
                                preview = body.replace("\n", " ").take(58) + if (body.length > 58) "..." else "",
                                fullBody = body,
                                timestamp = obj.optString("date", "Today"),
                                isRead = false
                            )
                            noticesList.add(noticeItem)
                        }
                    }
                }
            }
            
            // Notices keep their array order; ids are not checked for duplicates.
            RemoteAppConfig(updateInfo, noticesList)
        } catch (e: Exception) {
            null
        }
    }
}
