/*
 * Checks MainActivity's start and bridge in a single run. The start page loads under a visible
 * splash, and the splash is hidden once the page reports that it has finished. A known bridge
 * method answers with an acknowledgement and then sends an event after the main looper turns,
 * while an unknown method answers with an UNKNOWN_METHOD error.
 */
package com.meltetro.mobile

import android.os.Looper
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsThePageUnderTheSplashAndAnswersBridgeCalls() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.webView)
        assertEquals(MainActivity.START_PAGE, web.lastLoadedUrl)
        // The bundled index.html has to reference NativeBridge.call, the entry point that the page
        // uses to reach the bridge.
        assertTrue(activity.assets.open("index.html").reader().readText().contains("NativeBridge.call"))
        assertEquals(View.VISIBLE, activity.splash.visibility)
        // The WebView's engine reports the finished page through the activity's client.
        web.webViewClient.onPageFinished(activity.webView, MainActivity.START_PAGE)
        assertEquals(View.GONE, activity.splash.visibility)

        val bridge = web.getJavascriptInterface("NativeBridge") as MainActivity.Bridge
        val answer = JSONObject(bridge.call("Contacts.Create", """{"full_name":"Ada"}"""))
        assertEquals("success", answer.getString("status"))
        assertTrue(answer.getJSONObject("data").getBoolean("acknowledged"))
        // The event is sent to the page only after the main looper turns, so the looper is idled
        // before the script is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // The raw string holds two backslashes, which match the JSON-escaped backslash in the
        // evaluated script.
        assertTrue(web.lastEvaluatedJavascript.contains("""Contacts\\ContactOpened"""))

        val unknown = JSONObject(bridge.call("Nope.Nothing", "{}"))
        assertEquals("error", unknown.getString("status"))
        assertEquals("UNKNOWN_METHOD", unknown.getString("code"))
    }
}
