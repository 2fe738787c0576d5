/*
 * Keeps the push token, the last token-fetch error and a launch notification payload in one
 * private SharedPreferences file, so other code can read them after the asynchronous work that
 * wrote them. A successful token save also removes any stored error, so a stale failure no longer
 * shows. The payload is written as a JSON string and read back as a map whose values are all
 * strings.
 */
package com.dordadex.nativenotifications

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

object FcmState {
    private const val PREFS = "dordadex_fcm_state"
    private const val KEY_TOKEN = "fcm_token"
    private const val KEY_LAUNCH = "launch_payload"
    private const val KEY_TOKEN_ERROR = "fcm_token_error"

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun saveToken(context: Context, token: String) {
        // Saving the token and removing the error happen in one edit, so a reader never sees a
        // fresh token beside an old error.
        prefs(context).edit()
            .putString(KEY_TOKEN, token)
            .remove(KEY_TOKEN_ERROR)
            .apply()
    }

    fun getToken(context: Context): String {
        return prefs(context).getString(KEY_TOKEN, "") ?: ""
    }

    fun saveLaunchPayload(context: Context, payload: Map<String, Any?>) {
        prefs(context).edit()
            .putString(KEY_LAUNCH, JSONObject(payload).toString())
            .apply()
    }

    fun getLaunchPayload(context: Context): Map<String, Any?> {
        // A missing entry and unparsable JSON both yield an empty map, so callers never get an
        // exception from here.
        val raw = prefs(context).getString(KEY_LAUNCH, null) ?: return emptyMap()
        return try {
            val json = JSONObject(raw)
            buildMap {
                // optString turns numbers and booleans into text, so a stored {"id":5} comes back
                // as id -> "5".
                json.keys().forEach { key ->
                    val value = json.optString(key, "")
                    // Empty values are left out of the payload
                    if (value.isNotEmpty()) {
                        put(key, value)
                    }
                }
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    fun clearLaunchPayload(context: Context) {
        // After this, getLaunchPayload returns an empty map until a new payload is saved.
        prefs(context).edit().remove(KEY_LAUNCH).apply()
    }

    fun saveTokenError(context: Context, error: String) {
        prefs(context).edit().putString(KEY_TOKEN_ERROR, error).apply()
    }

    fun getTokenError(context: Context): String {
        return prefs(context).getString(KEY_TOKEN_ERROR, "") ?: ""
    }
}
