/*
 * Drives the TemplateFiles.Pick bridge function from start to finish under Robolectric. Each test
 * launches MainActivity and calls the function the way the page does. It then plays the system
 * picker by answering the activity-for-result request that the pick started, and reads the
 * MediaSelected event the page receives. The helpers have to run in order: shared before the call,
 * answerPicker after the call, and pickedPayload after the answer. Together the tests cover
 * copying into the cache, multiple selection, copying off the main thread, the permission rules
 * before Android 13, the document picker, cancelling, and denial.
 */
package com.dordadex.templatefiles

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import com.meltetro.mobile.MainActivity
import com.meltetro.mobile.awaitEvent
import com.meltetro.mobile.call
import com.meltetro.mobile.launchMain
import com.meltetro.mobile.onSdk
import java.io.ByteArrayInputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TemplateFilesFunctionsTest {
    /** Content that another app's provider serves; a name with no file behind it can't be read. */
    private fun MainActivity.shared(name: String, bytes: ByteArray? = null): Uri {
        // The name may contain subfolders, such as "a/same.png", so the file's parent folders are
        // created rather than just camera-photos.
        val file = File(cacheDir, "camera-photos/$name").apply { parentFile!!.mkdirs() }
        // With no bytes nothing is written, so the returned URI points at no file and opening it
        // fails, which is how the "missing" case is built.
        bytes?.let(file::writeBytes)
        // getUriForFile throws if no provider with this authority has a root that covers the file.
        return FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    }

    /** Plays the picker: answers the request that the pick started. */
    private fun MainActivity.answerPicker(resultCode: Int, result: Intent?): Intent {
        // Idling the main looper lets any posted work from the pick run, so the picker request has
        // been started before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric removes this request from its queue of started activities, so each call
        // answers the next pending request.
        val request = shadowOf(this).nextStartedActivityForResult.intent
        // The result comes back to the activity as if the picker had finished and returned
        // resultCode and result.
        shadowOf(this).receiveResult(request, resultCode, result)
        return request
    }

    private fun MainActivity.pickedPayload(): JSONObject {
        val event = awaitEvent()
        // The Kotlin string doubles each backslash, so the expected event name has single
        // backslashes.
        assertEquals("Native\\Mobile\\Events\\Gallery\\MediaSelected", event.getString("event"))
        return event.getJSONObject("payload")
    }

    @Test
    fun pickCopiesAPickedPhotoToTheCache() {
        val activity = launchMain()
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val bytes = byteArrayOf(1, 2, 3, 4)
        val uri = activity.shared("picked.png", bytes)
        // The call answers at once with an acknowledgement, and the picked files arrive later as
        // an event.
        val answer = activity.call("TemplateFiles.Pick", """{"mediaType":"image","id":"t1"}""")
        assertTrue(answer.getJSONObject("data").getBoolean("acknowledged"))

        val request = activity.answerPicker(Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.action)
        assertEquals("image/*", request.type)

        val payload = activity.pickedPayload()
        assertTrue(payload.getBoolean("success"))
        assertEquals("t1", payload.getString("id"))
        assertEquals(1, payload.getInt("count"))
        val file = payload.getJSONArray("files").getJSONObject(0)
        val copy = File(file.getString("path"))
        // The copy sits one folder below cacheDir/template-files, so its grandparent is checked
        // rather than its parent.
        assertEquals(File(activity.cacheDir, "template-files"), copy.parentFile!!.parentFile)
        assertArrayEquals(bytes, copy.readBytes())
        assertEquals(uri.toString(), file.getString("uri"))
        assertEquals("picked.png", file.getString("name"))
        assertEquals("image/png", file.getString("mimeType"))
        assertEquals(4, file.getInt("size"))
        // NO_WRAP keeps the expected Base64 free of line breaks, so it matches a single-line
        // string.
        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), file.getString("base64"))
    }

    @Test
    fun pickManyAllowsTenAndDropsAFileThatCannotBeRead() {
        val activity = launchMain()
        // No mediaType is given here, so both the image and video permissions are granted before
        // the pick.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val good = activity.shared("clip.mp4", byteArrayOf(9))
        val missing = activity.shared("gone.mp4")
        activity.call("TemplateFiles.Pick", """{"multiple":true}""")

        // The clip holds two URIs, and the second one has no file behind it.
        val clips = ClipData.newRawUri(null, good).apply { addItem(ClipData.Item(missing)) }
        val request = activity.answerPicker(Activity.RESULT_OK, Intent().apply { clipData = clips })
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.action)
        // For a multiple pick, the limit of ten reaches the photo picker through
        // EXTRA_PICK_IMAGES_MAX.
        assertEquals(10, request.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))

        val payload = activity.pickedPayload()
        // Only the readable file is counted, and losing the other one does not mark the pick as
        // cancelled.
        assertEquals(1, payload.getInt("count"))
        assertEquals("clip.mp4", payload.getJSONArray("files").getJSONObject(0).getString("name"))
        assertFalse(payload.getBoolean("cancelled"))
    }

    @Test
    fun pickCopiesOffTheMainThreadAndKeepsFilesOfTheSameName() {
        val activity = launchMain()
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val first = activity.shared("a/same.png", byteArrayOf(1))
        val second = activity.shared("b/same.png", byteArrayOf(2))
        val onMain = mutableListOf<Boolean>()
        // The stream served for the second URI records, on every read, whether that read runs on
        // the main looper.
        shadowOf(activity.contentResolver).registerInputStream(second, object : ByteArrayInputStream(byteArrayOf(2)) {
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                onMain += Looper.myLooper() == Looper.getMainLooper()
                return super.read(b, off, len)
            }
        })
        activity.call("TemplateFiles.Pick", """{"mediaType":"image","multiple":true}""")
        activity.answerPicker(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) } })

        val files = activity.pickedPayload().getJSONArray("files")
        // A distinct list equal to [false] shows that at least one read happened and that none of
        // them ran on the main thread.
        assertEquals(listOf(false), onMain.distinct())
        // Both files are named same.png, but each path keeps its own bytes, so the two copies do
        // not overwrite each other; files also follow the clip's order.
        assertArrayEquals(byteArrayOf(1), File(files.getJSONObject(0).getString("path")).readBytes())
        assertArrayEquals(byteArrayOf(2), File(files.getJSONObject(1).getString("path")).readBytes())
    }

    @Test
    fun beforeAndroid13ThePhotoPickerOpensWithoutAPermission() {
        val activity = launchMain()
        val uri = activity.shared("old.png", byteArrayOf(5))
        // Inside this block SDK_INT reads 32, and it is restored before the event is read below.
        onSdk(32) {
            activity.call("TemplateFiles.Pick", """{"mediaType":"image"}""")
            activity.answerPicker(Activity.RESULT_OK, Intent().setData(uri))
        }
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(activity.pickedPayload().getBoolean("success"))
    }

    @Test
    fun pickDocumentsOpensTheDocumentPickerWithoutPermissionsAndNoPickCancels() {
        val activity = launchMain()
        activity.call("TemplateFiles.Pick", """{"mediaType":"document","mimeTypes":["application/pdf","text/csv"]}""")

        // A cancelled picker returns RESULT_CANCELED with no data.
        val request = activity.answerPicker(Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        // The requested MIME types reach the document picker as EXTRA_MIME_TYPES, in the order
        // they were given.
        assertArrayEquals(arrayOf("application/pdf", "text/csv"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))

        val payload = activity.pickedPayload()
        assertTrue(payload.getBoolean("cancelled"))
        assertFalse(payload.getBoolean("success"))
        // Cancelling is not an error, so the payload has no error key.
        assertFalse(payload.has("error"))
    }

    @Test
    fun pickReportsDeniedMediaPermissions() {
        val activity = launchMain()
        activity.call("TemplateFiles.Pick", """{"mediaType":"video"}""")
        // No permission was granted, so the call asks only for READ_MEDIA_VIDEO, which matches the
        // video media type.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_VIDEO), request.requestedPermissions.toList())
        // The denial is fed back through the activity's own permission callback, as Android would
        // deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        val payload = activity.pickedPayload()
        assertTrue(payload.getBoolean("cancelled"))
        assertEquals("Media permission denied.", payload.getString("error"))
    }
}
