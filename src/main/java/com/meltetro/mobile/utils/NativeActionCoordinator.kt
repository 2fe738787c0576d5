package com.meltetro.mobile.utils

import android.app.Activity
import com.meltetro.mobile.MainActivity
import org.json.JSONObject

/**
 * Delivers native events to the page in the activity's WebView.
 */
object NativeActionCoordinator {
    /**
     * Runs on the main thread. The page receives a "native-event" DOM event whose detail holds the
     * event name and its payload.
     */
    fun dispatchEvent(activity: Activity, event: String, payloadJson: String) {
        val script = "window.dispatchEvent(new CustomEvent('native-event', " +
            "{ detail: { event: ${JSONObject.quote(event)}, payload: $payloadJson } }))"
        (activity as? MainActivity)?.webView?.evaluateJavascript(script, null)
    }
}
