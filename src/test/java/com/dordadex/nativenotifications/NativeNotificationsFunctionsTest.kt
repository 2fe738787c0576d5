/*
 * Tests the NativeNotifications bridge calls: posting a local notification, requesting the
 * notification permission, which also starts a token fetch, and reading the FCM token with a
 * stored fallback. It also checks that a tap's launch payload is kept until it is cleared.
 * getFcmToken calls from a separate thread, which leaves the main looper free for idleUntil to run
 * Firebase's answer.
 */
package com.dordadex.nativenotifications

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.FirebaseApp
import com.meltetro.mobile.MainActivity
import com.meltetro.mobile.call
import com.meltetro.mobile.idleUntil
import com.meltetro.mobile.launchMain
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeNotificationsFunctionsTest {
    @Before
    fun forgetFirebaseAppsOfEarlierTests() = FirebaseApp.clearInstancesForTest()

    @Test
    fun showPostsALocalNotificationThatOpensTheApp() {
        val activity = launchMain()
        val refused = activity.call("NativeNotifications.Show", """{"title":"T"}""")
        // Without POST_NOTIFICATIONS, Show returns an error answer, so "code" sits at the top
        // level rather than under "data".
        assertEquals("PERMISSION_REQUIRED", refused.getString("code"))

        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val shown = activity.call("NativeNotifications.Show", """{"body":"Hello","identifier":"daily"}""").getJSONObject("data")
        assertTrue(shown.getBoolean("shown"))
        // This call reuses identifier "daily", so it replaces the first notification instead of
        // adding a second one.
        activity.call("NativeNotifications.Show", """{"body":"Hello again","identifier":"daily"}""")

        val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
        val notification = manager.allNotifications.single()
        // The id from the first answer finds the replaced notification, which shows that an
        // identifier maps to a stable notification id.
        assertEquals(notification, manager.getNotification(shown.getInt("id")))
        assertEquals("dordadex-native-notifications", notification.channelId)
        // No title was passed, so the fallback title "Meltetro" is shown.
        assertEquals("Meltetro", notification.extras.getString("android.title"))
        assertEquals("Hello again", notification.extras.getString("android.text"))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // No route was passed, so tapping the notification opens MainActivity with "/templates".
        assertEquals("/templates", tap.getStringExtra("notification_url"))
    }

    @Test
    fun requestPermissionAsksAndRecordsTheTokenFetchFailure() {
        val activity = launchMain()
        val answer = activity.call("NativeNotifications.RequestPermission").getJSONObject("data")
        assertFalse(answer.getBoolean("granted"))
        // Without the permission, the answer is granted false with status "requested", and a
        // POST_NOTIFICATIONS request is made.
        assertEquals("requested", answer.getString("status"))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Without Google Play services Firebase's fetch fails, and the error is kept.
        idleUntil { FcmState.getTokenError(activity).isNotEmpty() }
        assertTrue(FcmState.getTokenError(activity).isNotEmpty())

        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is held, the status is "granted".
        assertEquals("granted", activity.call("NativeNotifications.RequestPermission").getJSONObject("data").getString("status"))
    }

    /** The page calls from the WebView's own thread; Firebase answers on the main looper. */
    private fun MainActivity.getFcmToken(): JSONObject {
        val answer = AtomicReference<JSONObject>()
        // A call made on the main thread would keep the main looper from running the Firebase
        // callback that the answer needs.
        Thread { answer.set(call("NativeNotifications.GetFcmToken")) }.start()
        idleUntil { answer.get() != null }
        return answer.get().getJSONObject("data")
    }

    @Test
    fun getFcmTokenFallsBackToTheStoredToken() {
        val activity = launchMain()
        val none = activity.getFcmToken()
        // With nothing stored and the fetch failing, token is "" and token_error holds the
        // failure.
        assertEquals("", none.getString("token"))
        val error = none.getString("token_error")
        assertTrue(error.isNotEmpty())

        // onNewToken stores the token, which becomes the fallback when the fetch fails again; the
        // earlier error is still reported alongside it.
        Robolectric.buildService(DordadexFirebaseMessagingService::class.java).create().get().onNewToken("stored-token")
        val fallback = activity.getFcmToken()
        assertEquals("stored-token", fallback.getString("token"))
        assertEquals(error, fallback.getString("token_error"))
    }

    @Test
    fun launchNotificationIsKeptUntilCleared() {
        val opened = Intent().putExtra("notification_url", "/inbox/42").putExtra("title", "New message")
            .putExtra("body", "").putExtra("type", "chat").putExtra("entity_id", "42")
        // setup() runs the full lifecycle, so onCreate stores the payload from the opening intent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, opened).setup()
        val activity = controller.get()
        val payload = activity.call("NativeNotifications.GetLaunchNotification").getJSONObject("data").getJSONObject("payload")
        // body was passed as "", and the expected payload has no "body" key, so empty values are
        // not reported.
        assertEquals(
            mapOf("route" to "/inbox/42", "title" to "New message", "type" to "chat", "entity_id" to "42"),
            payload.keys().asSequence().associateWith(payload::getString),
        )

        assertTrue(activity.call("NativeNotifications.ClearLaunchNotification").getJSONObject("data").getBoolean("cleared"))
        // After clearing, the payload is an empty object rather than missing.
        assertEquals(0, activity.call("NativeNotifications.GetLaunchNotification").getJSONObject("data").getJSONObject("payload").length())

        // newIntent goes through onNewIntent, which stores the new route even though the activity
        // is not recreated.
        controller.newIntent(Intent().putExtra("notification_url", "/orders/7"))
        val again = activity.call("NativeNotifications.GetLaunchNotification").getJSONObject("data").getJSONObject("payload")
        assertEquals("/orders/7", again.getString("route"))
    }
}
