/*
 * Runs Camera.TakePhoto through the activity's bridge under Robolectric, with the test playing
 * both the user answering the permission prompt and the camera app. A call only acknowledges, and
 * the outcome reaches the page later as a native event that awaitEvent reads. answerCapture must
 * run after the call and after any permission answer, because it takes the capture request that
 * the function started and returns a result for it. The three cases cover a capture with the
 * permission already held, a granted request followed by a cancelled capture, and a denied
 * permission.
 */
package com.dordadex.contacts

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import com.meltetro.mobile.MainActivity
import com.meltetro.mobile.awaitEvent
import com.meltetro.mobile.call
import com.meltetro.mobile.launchMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraFunctionsTest {
    /**
     * These are the exact bytes the fake camera writes; the first test compares the reported size
     * and base64 against them.
     */
    private val photo = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)

    /** Plays the camera app: answers the capture request, writing the photo first on success. */
    private fun MainActivity.answerCapture(success: Boolean): Uri {
        // Idling the main looper runs the queued launch, so the capture request has been started
        // by the time it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        @Suppress("DEPRECATION")
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        if (success) contentResolver.openOutputStream(uri)!!.use { it.write(photo) }
        // On failure nothing is written, and RESULT_CANCELED is delivered for the same request
        // intent.
        shadowOf(this).receiveResult(request.intent, if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        return uri
    }

    @Test
    fun takePhotoCapturesThroughTheFileProvider() {
        val activity = launchMain()
        // Granting before the call means no permission request is made, so the capture starts at
        // once.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val answer = activity.call("Camera.TakePhoto", """{"id":"p1"}""")
        assertTrue(answer.getJSONObject("data").getBoolean("acknowledged"))

        val uri = activity.answerCapture(success = true)
        assertEquals("com.meltetro.mobile.fileprovider", uri.authority)
        // Authority and path prefix must agree with the app's FileProvider setup, or the camera
        // could not be handed a writable Uri.
        assertTrue(uri.path!!.startsWith("/camera_photos/photo_"))

        val event = activity.awaitEvent()
        // This is the event name used when the call passes no "event" parameter; the second test
        // shows that a given "event" replaces it. In the Kotlin literal each \\ stands for a
        // single backslash.
        assertEquals("Native\\Mobile\\Events\\Gallery\\MediaSelected", event.getString("event"))
        val payload = event.getJSONObject("payload")
        assertTrue(payload.getBoolean("success"))
        assertEquals(1, payload.getInt("count"))
        // The "id" parameter comes back in the payload so the page can match the event to its
        // call.
        assertEquals("p1", payload.getString("id"))
        val file = payload.getJSONArray("files").getJSONObject(0)
        val base64 = Base64.encodeToString(photo, Base64.NO_WRAP)
        assertEquals("image/jpeg", file.getString("mimeType"))
        assertEquals(photo.size, file.getInt("size"))
        assertEquals(base64, file.getString("base64"))
        assertEquals("data:image/jpeg;base64,$base64", file.getString("dataUrl"))
        assertTrue(file.getString("name").matches(Regex("photo_\\d+\\.jpg")))
    }

    @Test
    fun takePhotoAsksForThePermissionFirstAndABackOutCancels() {
        val activity = launchMain()
        // In the JSON text, "Custom\\Event" decodes to Custom\Event, the same string that the
        // assertion on the event name expects.
        activity.call("Camera.TakePhoto", """{"event":"Custom\\Event"}""")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric shows no dialog, so the test delivers the permission result itself, with the
        // granted code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.answerCapture(success = false)

        val event = activity.awaitEvent()
        assertEquals("Custom\\Event", event.getString("event"))
        val payload = event.getJSONObject("payload")
        assertTrue(payload.getBoolean("cancelled"))
        // A backed-out capture is cancelled with no "error" key, unlike the denial in the next
        // test.
        assertFalse(payload.has("error"))
    }

    @Test
    fun takePhotoReportsADeniedPermission() {
        val activity = launchMain()
        activity.call("Camera.TakePhoto")
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        val payload = activity.awaitEvent().getJSONObject("payload")
        assertTrue(payload.getBoolean("cancelled"))
        assertEquals("CAMERA permission denied.", payload.getString("error"))
        // A denial is reported as cancelled, with the error text and a count of 0.
        assertEquals(0, payload.getInt("count"))
    }
}
