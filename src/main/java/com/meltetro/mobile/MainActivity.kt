/*
 * Hosts a page loaded from the app's assets in a WebView, covers it with a Compose splash until a
 * page finishes loading, and answers the page's synchronous calls by name. onCreate first builds
 * the map from method name to native function, then stores any notification payload carried by the
 * launch intent. It then creates the WebView with the "NativeBridge" interface, stacks the splash
 * above it and loads the start page. Bridge.call looks the method up in that map, turns the JSON
 * parameters into a map and returns the function's answer as JSON text. onNewIntent repeats the
 * notification step for intents delivered to the running instance.
 */
package com.meltetro.mobile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.FragmentActivity
import com.dordadex.contacts.CameraFunctions
import com.dordadex.contacts.ContactsFunctions
import com.dordadex.mediadownload.MediaDownloadFunctions
import com.dordadex.nativenotifications.FcmState
import com.dordadex.nativenotifications.NativeNotificationsFunctions
import com.dordadex.templatefiles.TemplateFilesFunctions
import com.meltetro.mobile.bridge.BridgeFunction
import com.meltetro.mobile.bridge.BridgeResponse
import com.meltetro.mobile.ui.SplashScreen
import org.json.JSONObject

/**
 * Hosts the web front end in a WebView, with the splash on top until the start page has loaded,
 * and answers the page's bridge calls.
 */
class MainActivity : FragmentActivity() {
    /**
     * Public and nullable so that other code can reach the page; NativeActionCoordinator evaluates
     * its event script here, and does nothing while this is still null.
     */
    var webView: WebView? = null
    /**
     * It is assigned before loadUrl is called, so onPageFinished always finds it set.
     */
    lateinit var splash: ComposeView

    // Splash state, written by the touch handlers.
    val ripples = mutableStateListOf<Triple<Float, Float, Long>>()
    /**
     * Canvas coordinates of the dot that SplashScreen draws while isHeld is true.
     */
    val touchX = mutableFloatStateOf(0f)
    val touchY = mutableFloatStateOf(0f)
    val isHeld = mutableStateOf(false)

    /**
     * Keys are the exact "Namespace.Action" strings the page passes as the method; a name not in
     * the map gets an UNKNOWN_METHOD answer.
     */
    private lateinit var functions: Map<String, BridgeFunction>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here, before the activity is STARTED, because the functions register
        // activity-result launchers.
        functions = mapOf(
            "Camera.TakePhoto" to CameraFunctions.TakePhoto(this),
            "Contacts.Create" to ContactsFunctions.Create(this),
            "MediaDownload.Save" to MediaDownloadFunctions.Save(this),
            "MediaDownload.RequestMicPermission" to MediaDownloadFunctions.RequestMicPermission(this),
            "MediaDownload.StartRecording" to MediaDownloadFunctions.StartRecording(this),
            "MediaDownload.StopRecording" to MediaDownloadFunctions.StopRecording(this),
            "NativeNotifications.GetFcmToken" to NativeNotificationsFunctions.GetFcmToken(this),
            "NativeNotifications.Show" to NativeNotificationsFunctions.Show(this),
            "NativeNotifications.RequestPermission" to NativeNotificationsFunctions.RequestPermission(this),
            "NativeNotifications.GetLaunchNotification" to NativeNotificationsFunctions.GetLaunchNotification(this),
            "NativeNotifications.ClearLaunchNotification" to NativeNotificationsFunctions.ClearLaunchNotification(this),
            "TemplateFiles.Pick" to TemplateFilesFunctions.Pick(this),
        )
        // Runs after the map is built, so GetLaunchNotification can already see the payload when
        // the page first asks. A tap that cold-starts the app arrives here.
        storeLaunchNotification(intent)

        val web = WebView(this)
        // Without JavaScript the page could neither run nor call NativeBridge.
        web.settings.javaScriptEnabled = true
        // The Bridge instance appears to the page as window.NativeBridge; only its
        // @JavascriptInterface methods are callable from script.
        web.addJavascriptInterface(Bridge(), "NativeBridge")
        web.webViewClient = object : WebViewClient() {
            // This runs after every finished load, not only the first; later loads set the already
            // hidden splash to GONE again, which changes nothing.
            override fun onPageFinished(view: WebView, url: String) {
                splash.visibility = View.GONE
            }
        }
        webView = web
        splash = ComposeView(this).apply { setContent { SplashScreen(ripples, touchX, touchY, isHeld) } }
        // The splash is added after the WebView, so it is drawn on top and receives touches until
        // it is hidden.
        setContentView(FrameLayout(this).apply { addView(web); addView(splash) })
        web.loadUrl(START_PAGE)
    }

    /**
     * Reached when an intent is delivered to this existing instance, such as a notification tap
     * whose intent carries CLEAR_TOP and SINGLE_TOP. Storing here lets GetLaunchNotification
     * report the latest tap instead of the one that started the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        storeLaunchNotification(intent)
    }

    /**
     * A tap on a notification opens the app with its route in "notification_url"; that payload is
     * kept for NativeNotifications.GetLaunchNotification.
     */
    private fun storeLaunchNotification(intent: Intent) {
        // Only intents with "notification_url" count as notification taps; a plain launcher start
        // leaves whatever payload is stored untouched.
        if (!intent.hasExtra("notification_url")) return
        // Maps each payload key to the intent extra it is read from; only "route" differs, being
        // read from "notification_url".
        val extras = mapOf("route" to "notification_url", "title" to "title", "body" to "body", "type" to "type", "entity_id" to "entity_id")
        // Missing extras become "". For example, an intent carrying only notification_url
        // "/orders/7" gives route "/orders/7" and an empty title, body, type and entity_id.
        FcmState.saveLaunchPayload(this, extras.mapValues { intent.getStringExtra(it.value).orEmpty() })
    }

    /**
     * The page's side: `NativeBridge.call(method, JSON.stringify(parameters))` answers JSON text.
     */
    inner class Bridge {
        /**
         * WebView calls interface methods on its own background thread, not the main thread, so a
         * function that touches the UI must switch threads itself.
         */
        @JavascriptInterface
        fun call(method: String, parametersJson: String): String {
            // An unknown name is answered rather than thrown; "Foo.Bar" gives
            // {"status":"error","code":"UNKNOWN_METHOD","message":"Unknown bridge method:
            // Foo.Bar"}.
            val function = functions[method]
                ?: return JSONObject(BridgeResponse.error("UNKNOWN_METHOD", "Unknown bridge method: $method")).toString()
            val json = JSONObject(parametersJson)
            // Only top-level keys are unpacked; nested arrays and objects stay JSONArray and
            // JSONObject, and a JSON null arrives as JSONObject.NULL. For example
            // {"id":"p1","n":2} becomes {id=p1, n=2}.
            val parameters = json.keys().asSequence().associateWith { json.get(it) }
            // The function's answer map, including any map nested under "data", is converted to
            // JSON text for the page.
            return JSONObject(function.execute(parameters)).toString()
        }
    }

    companion object {
        const val START_PAGE = "file:///android_asset/index.html"
    }
}
