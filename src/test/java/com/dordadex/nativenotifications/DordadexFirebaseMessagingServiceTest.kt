/*
 * Tests the messaging service: how an incoming message becomes a system notification whose tap
 * reopens MainActivity with a route, title and type, and how routes and titles are chosen. It also
 * checks that a new notification's request code does not collide with pending intents left over
 * from an earlier process, and that onNewToken stores the token. The receive helper builds the
 * Bundle layout that RemoteMessage reads, clears earlier notifications and returns the tap intent
 * saved in the single posted notification.
 */
package com.dordadex.nativenotifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.meltetro.mobile.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DordadexFirebaseMessagingServiceTest {
    private lateinit var service: DordadexFirebaseMessagingService
    private val manager get() = service.getSystemService(NotificationManager::class.java)!!

    @Before
    fun startTheService() {
        // Clears FirebaseApp instances left by earlier tests in the same process before the
        // service is created.
        FirebaseApp.clearInstancesForTest()
        service = Robolectric.buildService(DordadexFirebaseMessagingService::class.java).create().get()
    }

    /** Delivers a message as Firebase does, with data and an optional notification block. */
    private fun receive(data: Map<String, String>, title: String? = null, body: String? = null): Intent {
        val bundle = Bundle().apply {
            // Each data pair becomes a plain string extra, which is how RemoteMessage exposes
            // message data.
            data.forEach(::putString)
            // "gcm.n.e" set to "1" marks the bundle as carrying a notification block, so the title
            // and body are read from the gcm.notification.* keys.
            if (title != null) putString("gcm.n.e", "1")
            title?.let { putString("gcm.notification.title", it) }
            body?.let { putString("gcm.notification.body", it) }
        }
        // Clearing first lets single() see only this message's notification.
        manager.cancelAll()
        service.onMessageReceived(RemoteMessage(bundle))
        val notification = shadowOf(manager).allNotifications.single()
        return shadowOf(notification.contentIntent).savedIntent
    }

    @Test
    fun aMessageBecomesASystemNotificationThatOpensTheRoute() {
        assertFalse(FirebaseApp.getApps(service).isEmpty())
        // With no notification_url or route, type "chat" with entity_id "42" gives the route
        // "/inbox/42".
        val tap = receive(mapOf("type" to "chat", "entity_id" to "42"), title = "Ada", body = "Hello")
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Ada", notification.extras.getString("android.title"))
        assertEquals("Hello", notification.extras.getString("android.text"))
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("/inbox/42", tap.getStringExtra("notification_url"))
        assertEquals("Ada", tap.getStringExtra("title"))
        assertEquals("chat", tap.getStringExtra("type"))
    }

    @Test
    fun routesAndTitlesFollowTheirPrecedence() {
        // The route comes from notification_url first, then route, then the type: "Order" with id
        // 7 gives "/orders/7", chat without an id gives "/inbox", and an unlisted type gives
        // "/notifications".
        assertEquals("/a", receive(mapOf("notification_url" to "/a", "route" to "/b", "type" to "chat")).getStringExtra("notification_url"))
        assertEquals("/b", receive(mapOf("route" to "/b")).getStringExtra("notification_url"))
        assertEquals("/orders/7", receive(mapOf("type" to "Order", "entity_id" to "7")).getStringExtra("notification_url"))
        assertEquals("/inbox", receive(mapOf("type" to "chat")).getStringExtra("notification_url"))
        assertEquals("/notifications", receive(mapOf("type" to "news")).getStringExtra("notification_url"))
        // A data "title" wins over the notification block's title, and with no title at all the
        // fallback is "Notification".
        assertEquals("Data title", receive(mapOf("title" to "Data title"), title = "Block title").getStringExtra("title"))
        assertEquals("Notification", receive(emptyMap()).getStringExtra("title"))
    }

    @Test
    fun aMessageAfterARestartOpensItsOwnRouteBesideAnOlderNotification() {
        // An untapped notification from the process before holds the first request codes that process gave out.
        val older = service.packageManager.getLaunchIntentForPackage(service.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("notification_url", "/old")
        // PendingIntent.getActivity returns the existing pending intent when the request code
        // matches and the intents are filterEquals, which ignores extras. If the service reused
        // any of codes 3001 to 3100, the tap would therefore carry "/old".
        for (code in 3001..3100) PendingIntent.getActivity(service, code, older, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT)
        assertEquals("/new", receive(mapOf("route" to "/new")).getStringExtra("notification_url"))
    }

    @Test
    fun aNewTokenIsStoredAndClearsTheLastError() {
        FcmState.saveTokenError(service, "token_timeout_8s")
        service.onNewToken("new-token")
        assertEquals("new-token", FcmState.getToken(service))
        // Storing a new token resets the stored error to "".
        assertEquals("", FcmState.getTokenError(service))
    }
}
