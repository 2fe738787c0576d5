/*
 * Receives Firebase Cloud Messaging events and turns each incoming message into a status-bar
 * notification that opens the app's launch activity. onCreate makes sure a FirebaseApp exists
 * before tokens or messages are handled, and it passes any init failure to FcmState. onNewToken
 * hands each new token to FcmState. onMessageReceived reads title, body, type, entity_id and a
 * route, first from the data map and then from the notification block or routeFromType. It passes
 * them to showSystemNotification, which builds the channel, a launch intent carrying the fields as
 * extras, and a one-shot PendingIntent whose request code comes from the shared counter in the
 * companion object.
 */
package com.dordadex.nativenotifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.concurrent.atomic.AtomicInteger

class DordadexFirebaseMessagingService : FirebaseMessagingService() {
  override fun onCreate() {
    super.onCreate()
    try {
      // Initialises only when no FirebaseApp is registered yet, so an app that already exists is
      // reused instead of being created again.
      if (FirebaseApp.getApps(this).isEmpty()) {
        FirebaseApp.initializeApp(this)
        Log.d(TAG, "Firebase initialization: initialized in service")
      } else {
        Log.d(TAG, "Firebase initialization: already initialized in service")
      }
    } catch (e: Exception) {
      Log.e(TAG, "Firebase initialization failed in service: ${e.message}", e)
      // The message is prefixed with a fixed tag, and a null exception message is recorded as
      // "unknown".
      FcmState.saveTokenError(applicationContext, "firebase_init_failed:${e.message ?: "unknown"}")
    }
  }

  override fun onNewToken(token: String) {
    super.onNewToken(token)
    FcmState.saveToken(applicationContext, token)
    // Only the token's length is logged, not the token itself.
    Log.d(TAG, "onNewToken received len=${token.length}")
    Log.d(TAG, "FCM TOKEN SUCCESS")
  }

  override fun onMessageReceived(message: RemoteMessage) {
    super.onMessageReceived(message)
    Log.d(TAG, "onMessageReceived from=${message.from} dataKeys=${message.data.keys}")

    val data = message.data
    // Data keys win over the notification block. For example, a data title "Hi" with a
    // notification title "Hey" gives "Hi", and with neither present the title is "Notification".
    val title = data["title"] ?: message.notification?.title ?: "Notification"
    val body = data["body"] ?: message.notification?.body ?: ""
    val type = data["type"] ?: ""
    val entityId = data["entity_id"] ?: ""
    // An explicit notification_url beats route. Without either, routeFromType builds one, so type
    // "order" with entity_id "42" gives "/orders/42".
    val route = data["notification_url"] ?: data["route"] ?: routeFromType(type, entityId)

    val payload = mutableMapOf<String, Any?>(
      "title" to title,
      "body" to body,
      "type" to type,
      "entity_id" to entityId,
      "route" to route
    )

    // Always post a system/status-bar notification for the incoming message.
    showSystemNotification(title, body, payload)
  }

  private fun routeFromType(type: String, entityId: String): String {
    // Matching ignores case, so "CHAT" counts as chat. A blank entity id gives the list path, and
    // any other type, including an empty one, maps to "/notifications".
    return when (type.lowercase()) {
      "chat" -> if (entityId.isNotBlank()) "/inbox/$entityId" else "/inbox"
      "order" -> if (entityId.isNotBlank()) "/orders/$entityId" else "/orders"
      else -> "/notifications"
    }
  }

  private fun showSystemNotification(title: String, body: String, payload: Map<String, Any?>) {
    val channelId = "dordadex-fcm-notifications"
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    val channel = NotificationChannel(
      channelId,
      "Dordadex Push Notifications",
      NotificationManager.IMPORTANCE_HIGH
    )
    // Creating a channel whose id already exists keeps the existing channel and the user's
    // settings for it, so calling this on every message is allowed.
    manager.createNotificationChannel(channel)

    // Use unique notification and PendingIntent IDs per notification so tapping one notification
    // does not reuse another one's PendingIntent.
    val notificationId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
    // The counter starts from the clock with each process, so its codes differ from those of
    // notifications an earlier process left. Distinct request codes keep live PendingIntents from
    // replacing each other, and FLAG_ONE_SHOT lets each fire only once.
    val requestCode = nextRequestCode.incrementAndGet()
    // getLaunchIntentForPackage can return null; then no PendingIntent is made, and the
    // notification is posted without a tap action.
    val intent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      // Every payload value is a String here, so these fallbacks apply only if the map is built
      // with other types or missing keys.
      putExtra("notification_url", payload["route"] as? String ?: "/notifications")
      putExtra("title", payload["title"] as? String ?: "")
      putExtra("body", payload["body"] as? String ?: "")
      putExtra("type", payload["type"] as? String ?: "")
      putExtra("entity_id", payload["entity_id"] as? String ?: "")
    }
    val contentIntent = intent?.let {
      PendingIntent.getActivity(
        this,
        requestCode,
        it,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
      )
    }

    val builder = NotificationCompat.Builder(this, channelId)
      .setSmallIcon(android.R.drawable.stat_notify_chat)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setDefaults(Notification.DEFAULT_ALL)

    if (contentIntent != null) {
      builder.setContentIntent(contentIntent)
    }

    // Two notifications posted in the same millisecond get the same id, so the later one replaces
    // the earlier in the status bar.
    NotificationManagerCompat.from(this).notify(notificationId, builder.build())
    Log.d(TAG, "System notification displayed id=$notificationId requestCode=$requestCode title=$title route=${payload["route"]}")
  }

  companion object {
    private const val TAG = "DordadexFCMService"
    /**
     * The seed is the clock modulo Int.MAX_VALUE, so it is non-negative. A seed of 1000 makes the
     * first request code 1001.
     */
    private val nextRequestCode = AtomicInteger((System.currentTimeMillis() % Int.MAX_VALUE).toInt())
  }
}
