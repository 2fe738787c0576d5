/*
 * Exposes notification operations to a bridge layer as BridgeFunction classes, each built around a
 * FragmentActivity and sharing the private helpers of the enclosing object. Tokens come from
 * Firebase Messaging: RequestPermission starts a fetch and does not wait for it, while GetFcmToken
 * blocks for up to eight seconds and then falls back to whatever FcmState last stored, returning
 * both token and error. Show posts a local notification on one high-importance channel with a tap
 * intent that reopens the app carrying a route extra. The launch-payload functions only read or
 * clear the value kept in FcmState.
 */
package com.dordadex.nativenotifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.meltetro.mobile.bridge.BridgeFunction
import com.meltetro.mobile.bridge.BridgeResponse
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object NativeNotificationsFunctions {
    private const val REQUEST_CODE_PERMISSION = 9201
    private const val CHANNEL_ID = "dordadex-native-notifications"
    private const val CHANNEL_NAME = "Acme Notifications"
    private const val TAG = "AcmeFCMBridge"
    /**
     * Counter for notifications shown without an identifier; incrementAndGet makes the first such
     * id 2001 and keeps ids unique across threads.
     */
    private val nextNotificationId = AtomicInteger(2000)

    /**
     * Initializes the default FirebaseApp only when none exists; a failure is logged and stored as
     * the token error rather than thrown, and the caller carries on.
     */
    private fun ensureFirebaseInitialized(context: Context) {
        try {
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context)
                Log.d(TAG, "Firebase initialization: initialized explicitly")
            } else {
                Log.d(TAG, "Firebase initialization: already initialized")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Firebase initialization failed: ${e.message}", e)
            FcmState.saveTokenError(context, "firebase_init_failed:${e.message ?: "unknown"}")
        }
    }

    /**
     * Returns at once and records the outcome in FcmState when the task completes, either the
     * token or an error text.
     */
    private fun fetchAndStoreToken(context: Context) {
        ensureFirebaseInitialized(context)
        Log.d(TAG, "Token fetch start")
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "GetFcmToken failed", task.exception)
                // Error messages are cut to 220 characters before being stored.
                val err = task.exception?.message?.take(220) ?: "token_fetch_failed"
                FcmState.saveTokenError(context, err)
                Log.e(TAG, "FCM TOKEN ERROR: $err")
                return@addOnCompleteListener
            }
            // A null result ends the listener without storing anything.
            val token = task.result ?: return@addOnCompleteListener
            if (token.isNotBlank()) {
                FcmState.saveToken(context, token)
                Log.d(TAG, "FCM token saved (len=${token.length})")
                Log.d(TAG, "FCM TOKEN SUCCESS (len=${token.length})")
            } else {
                val err = "empty_token_from_firebase"
                FcmState.saveTokenError(context, err)
                Log.e(TAG, "FCM TOKEN ERROR: $err")
            }
        }
    }

    /**
     * Blocks the calling thread until the token task completes or the timeout passes, then returns
     * the pair (token, error).
     */
    private fun fetchTokenBlocking(context: Context, timeoutSeconds: Long = 8): Pair<String, String> {
        ensureFirebaseInitialized(context)
        Log.d(TAG, "Token fetch start (blocking)")

        var token = ""
        var error = ""
        // Every listener branch counts the latch down, so the await ends as soon as the task
        // finishes, whatever its outcome.
        val latch = CountDownLatch(1)

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                error = task.exception?.message?.take(220) ?: "token_fetch_failed"
                FcmState.saveTokenError(context, error)
                Log.e(TAG, "FCM TOKEN ERROR: $error")
                latch.countDown()
                return@addOnCompleteListener
            }

            val resolved = task.result
            if (resolved.isNullOrBlank()) {
                error = "empty_token_from_firebase"
                FcmState.saveTokenError(context, error)
                Log.e(TAG, "FCM TOKEN ERROR: $error")
                latch.countDown()
                return@addOnCompleteListener
            }

            token = resolved
            FcmState.saveToken(context, token)
            Log.d(TAG, "FCM TOKEN SUCCESS (len=${token.length})")
            latch.countDown()
        }

        val done = latch.await(timeoutSeconds, TimeUnit.SECONDS)
        // The timeout error is written only when the listener has set neither value; a listener
        // that fires later still saves its own result to FcmState.
        if (!done && token.isBlank() && error.isBlank()) {
            error = "token_timeout_${timeoutSeconds}s"
            FcmState.saveTokenError(context, error)
            Log.e(TAG, "FCM TOKEN ERROR: $error")
        }

        // Fall back to the last stored values
        if (token.isBlank()) {
            token = FcmState.getToken(context)
        }

        // After a success saveToken has removed the stored error, so this fallback yields no error
        // text; after a timeout a previously stored token can come back beside the timeout error.
        if (error.isBlank()) {
            error = FcmState.getTokenError(context)
        }

        return Pair(token, error)
    }

    /**
     * Called before every Show; creating a channel whose id already exists does not reset the
     * importance the user chose for it.
     */
    private fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Local notifications from Acme"
        }

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    private fun hasNotificationPermission(activity: FragmentActivity): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    private fun appLabel(context: Context): String {
        return context.packageManager.getApplicationLabel(context.applicationInfo).toString()
    }

    /**
     * GetFcmToken - Fetches the FCM token, waiting briefly, and falls back to the stored one.
     */
    class GetFcmToken(private val activity: FragmentActivity) : BridgeFunction {
        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            Log.d(TAG, "GetFcmToken called")

            val context = activity.applicationContext
            // The blocking fetch runs on the calling thread, so this call can take up to the
            // eight-second timeout.
            val (token, tokenError) = fetchTokenBlocking(context)

            Log.d(TAG, "Returning stored token (present=${token.isNotBlank()}, len=${token.length})")

            return BridgeResponse.success(
                mapOf(
                    "token" to token,
                    "token_error" to tokenError
                )
            )
        }
    }

    /**
     * Show - Triggers a local system notification.
     */
    class Show(private val activity: FragmentActivity) : BridgeFunction {
        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            // Without POST_NOTIFICATIONS granted nothing is posted and an error response is
            // returned instead.
            if (!hasNotificationPermission(activity)) {
                return BridgeResponse.error(
                    "PERMISSION_REQUIRED",
                    "Notification permission is required"
                )
            }

            ensureChannel(activity)

            // Values that are absent or not strings fall back: the title to the app label, the
            // body to empty text, the route to /templates.
            val title = parameters["title"] as? String ?: appLabel(activity)
            val body = parameters["body"] as? String ?: ""
            val route = parameters["notification_url"] as? String ?: "/templates"
            val identifier = parameters["identifier"] as? String

            // A given identifier maps to a stable non-negative id, so showing it again replaces
            // the earlier notification; masking the sign bit turns a hashCode of -5 into
            // 2147483643.
            val notificationId = identifier?.hashCode()?.and(Int.MAX_VALUE) ?: nextNotificationId.incrementAndGet()

            // The launch intent can be null, in which case the notification is posted without a
            // tap action.
            val launchIntent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
            val pendingIntent = launchIntent?.let {
                it.putExtra("notification_url", route)
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                // Using the notification id as request code keeps PendingIntents distinct, so
                // FLAG_UPDATE_CURRENT only overwrites the route extra of a notification with the
                // same id.
                PendingIntent.getActivity(activity, notificationId, it, flags)
            }

            val builder = NotificationCompat.Builder(activity, CHANNEL_ID)
                .setSmallIcon(activity.applicationInfo.icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)

            if (pendingIntent != null) {
                builder.setContentIntent(pendingIntent)
            }

            NotificationManagerCompat.from(activity).notify(notificationId, builder.build())

            Log.d(TAG, "Local notification shown id=$notificationId route=$route")

            return BridgeResponse.success(
                mapOf(
                    "shown" to true,
                    "id" to notificationId
                )
            )
        }
    }

    /**
     * RequestPermission - Starts a token fetch and requests the notification permission.
     */
    class RequestPermission(private val activity: FragmentActivity) : BridgeFunction {
        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            Log.d(TAG, "RequestPermission called")

            // The token fetch starts whether or not permission is already granted, and its result
            // is not awaited.
            fetchAndStoreToken(activity.applicationContext)

            if (hasNotificationPermission(activity)) {
                return BridgeResponse.success(mapOf("granted" to true, "status" to "granted"))
            }

            // The dialog is launched on the UI thread and the method returns straight away, so the
            // requested status says nothing about the user's answer.
            activity.runOnUiThread {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_CODE_PERMISSION
                )
            }

            return BridgeResponse.success(mapOf("granted" to false, "status" to "requested"))
        }
    }

    /**
     * GetLaunchNotification - Returns the stored launch notification payload.
     */
    class GetLaunchNotification(private val activity: FragmentActivity) : BridgeFunction {
        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            Log.d(TAG, "GetLaunchNotification called")
            // Values come back as strings with empty ones dropped, or as an empty map when nothing
            // is stored or the stored text cannot be parsed.
            return BridgeResponse.success(mapOf("payload" to FcmState.getLaunchPayload(activity.applicationContext)))
        }
    }

    /**
     * ClearLaunchNotification - Clears the stored launch notification payload.
     */
    class ClearLaunchNotification(private val activity: FragmentActivity) : BridgeFunction {
        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            Log.d(TAG, "ClearLaunchNotification called")
            // After clearing, later GetLaunchNotification calls return an empty payload until a
            // new one is saved.
            FcmState.clearLaunchPayload(activity.applicationContext)
            return BridgeResponse.success(mapOf("cleared" to true))
        }
    }
}
