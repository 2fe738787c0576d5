package com.meltetro.mobile

import android.content.Intent
import android.os.Build
import android.os.Looper
import androidx.core.content.FileProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Launches MainActivity under Robolectric, as Android starts it. */
internal fun launchMain(intent: Intent? = null): MainActivity {
    // FileProvider caches each authority's roots statically, and each test has a new cache folder.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** Calls a bridge function as the page does and parses its answer. */
internal fun MainActivity.call(method: String, parameters: String = "{}"): JSONObject =
    JSONObject((shadowOf(webView).getJavascriptInterface("NativeBridge") as MainActivity.Bridge).call(method, parameters))

/** Turns the main looper, as Android would, until done() holds or ten seconds have passed. */
internal fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Turns the main looper until the page has been sent an event; answers the event's detail. */
internal fun MainActivity.awaitEvent(): JSONObject {
    val web = shadowOf(webView)
    idleUntil { web.lastEvaluatedJavascript != null }
    // The script is "window.dispatchEvent(new CustomEvent('native-event', { detail: {...} }))".
    return JSONObject(web.lastEvaluatedJavascript.substringAfter("detail: ").substringBeforeLast(" }))"))
}

/** Runs block as a device on the given Android version would, by Build.VERSION.SDK_INT. */
internal fun <T> onSdk(level: Int, block: () -> T): T {
    val real = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
    try {
        return block()
    } finally {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", real)
    }
}
