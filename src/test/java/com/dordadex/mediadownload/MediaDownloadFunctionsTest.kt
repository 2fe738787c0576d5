/*
 * Tests the MediaDownload functions: Save, which writes a data: or http URL into a MediaStore
 * collection and posts a completion notification, and the microphone permission and recording
 * calls. Save finishes on another thread, so the save helper polls until both the inserted row and
 * the written bytes appear. The recording tests read and set the ActiveRecording object's
 * recorder, output file and start time directly. This lets them stand in for encoder output,
 * elapsed time, a failing stop and a start that overlaps a stop.
 */
package com.dordadex.mediadownload

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import com.meltetro.mobile.MainActivity
import com.meltetro.mobile.awaitEvent
import com.meltetro.mobile.call
import com.meltetro.mobile.idleUntil
import com.meltetro.mobile.launchMain
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
class MediaDownloadFunctionsTest {
    /**
     * Calls Save and waits for its thread; Robolectric's MediaStore stand-in keeps the inserted
     * values, and the written bytes go to a stream registered for the first row it makes (id 1).
     */
    private fun MainActivity.save(parameters: String, collection: Uri): Pair<ByteArray, Map<String, Any?>> {
        val resolver = shadowOf(contentResolver)
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(collection, "1"), written)
        assertTrue(call("MediaDownload.Save", parameters).getJSONObject("data").getBoolean("acknowledged"))
        // Save acknowledges before it writes, so the helper waits until both the insert and the
        // bytes exist.
        idleUntil { resolver.insertStatements.isNotEmpty() && written.size() > 0 }
        // single() also fails the test if Save inserted more than one row.
        val statement = resolver.insertStatements.single()
        assertEquals(collection, statement.uri)
        // The row's ContentValues are turned into a plain map so a test can compare them with
        // mapOf.
        return written.toByteArray() to statement.contentValues.keySet().associateWith { statement.contentValues.get(it) }
    }

    @Test
    fun saveWritesADataUrlImageToPicturesAndNotifies() {
        val activity = launchMain()
        // Granting POST_NOTIFICATIONS up front lets Save post the completion notification that is
        // checked below.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val pictures = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val (bytes, values) = activity.save("""{"url":"data:image/png;base64,AQID","filename":"photo.png"}""", pictures)

        assertArrayEquals(byteArrayOf(1, 2, 3), bytes)
        // An image is inserted into the Images collection with RELATIVE_PATH "Pictures", and the
        // MIME type is taken from the data URL.
        assertEquals(mapOf(MediaStore.MediaColumns.DISPLAY_NAME to "photo.png", MediaStore.MediaColumns.MIME_TYPE to "image/png", MediaStore.MediaColumns.RELATIVE_PATH to "Pictures"), values)
        val manager = activity.getSystemService(NotificationManager::class.java)
        // The notification is posted after the write, on a background path, so the test polls for
        // it too.
        idleUntil { shadowOf(manager).allNotifications.isNotEmpty() }
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Download complete", notification.extras.getString("android.title"))
        assertEquals("photo.png", notification.extras.getString("android.text"))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, tap.action)
        // Tapping the notification views the saved row (id 1, as registered by the helper) with
        // the row's MIME type.
        assertEquals(Uri.withAppendedPath(pictures, "1"), tap.data)
        assertEquals("image/png", tap.type)
    }

    @Test
    fun saveNamesADataUrlWithoutAFilenameByItsMediaType() {
        val activity = launchMain()
        val pictures = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val (bytes, values) = activity.save("""{"url":"data:image/png;base64,AQID/w=="}""", pictures)
        assertArrayEquals(byteArrayOf(1, 2, 3, -1), bytes)
        // Without a filename, the display name is "download" and the MIME type still comes from
        // the data URL.
        assertEquals("download", values[MediaStore.MediaColumns.DISPLAY_NAME])
        assertEquals("image/png", values[MediaStore.MediaColumns.MIME_TYPE])
    }

    @Test
    fun saveDownloadsAnHttpUrlIntoMovies() {
        val video = byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112)
        // Port 0 lets the system choose a free port; the URL then reads the chosen port back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/files/clip.mp4") { exchange ->
                exchange.sendResponseHeaders(200, video.size.toLong())
                exchange.responseBody.use { it.write(video) }
            }
            start()
        }
        try {
            val activity = launchMain()
            val movies = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val (bytes, values) = activity.save("""{"url":"http://127.0.0.1:${server.address.port}/files/clip.mp4?v=2"}""", movies)
            assertArrayEquals(video, bytes)
            // The query "?v=2" is not part of the name; the display name is the last path segment,
            // clip.mp4.
            assertEquals("clip.mp4", values[MediaStore.MediaColumns.DISPLAY_NAME])
            assertEquals("video/mp4", values[MediaStore.MediaColumns.MIME_TYPE])
            assertEquals("Movies", values[MediaStore.MediaColumns.RELATIVE_PATH])
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun saveSanitisesTheNameDecodesPercentEncodingAndNeedsAUrl() {
        val activity = launchMain()
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // A data URL without ";base64" is percent-decoded, so %25PDF%20v1 becomes "%PDF v1". The
        // colon in "report:v1.pdf" is replaced by "_", and a PDF goes to the Downloads collection
        // under "Download".
        val (bytes, values) = activity.save("""{"url":"data:application/pdf,%25PDF%20v1","filename":"report:v1.pdf"}""", downloads)
        assertEquals("%PDF v1", String(bytes))
        assertEquals("report_v1.pdf", values[MediaStore.MediaColumns.DISPLAY_NAME])
        assertEquals("Download", values[MediaStore.MediaColumns.RELATIVE_PATH])

        // Without a url, Save answers synchronously with acknowledged false and an error, and
        // writes nothing.
        val missing = activity.call("MediaDownload.Save", """{"filename":"a.pdf"}""").getJSONObject("data")
        assertFalse(missing.getBoolean("acknowledged"))
        assertEquals("Missing url parameter", missing.getString("error"))
    }

    @Test
    fun requestMicPermissionAsksAndReportsTheAnswer() {
        val activity = launchMain()
        activity.call("MediaDownload.RequestMicPermission")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // No permission is held, so a request is made, and the test answers it with a denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        val event = activity.awaitEvent()
        assertEquals(MediaDownloadFunctions.RequestMicPermission.RESULT_EVENT, event.getString("event"))
        assertFalse(event.getJSONObject("payload").getBoolean("granted"))
    }

    @Test
    fun requestMicPermissionAnswersAtOnceWhenHeld() {
        val activity = launchMain()
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.call("MediaDownload.RequestMicPermission")
        assertTrue(activity.awaitEvent().getJSONObject("payload").getBoolean("granted"))
        // When the permission is already held, granted true is reported without any request being
        // made.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun recordingStopsWithTheAudioAndItsDuration() {
        val activity = launchMain()
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(activity.call("MediaDownload.StartRecording").getJSONObject("data").getBoolean("started"))
        // Robolectric's MediaRecorder writes no audio: write what the encoder would.
        val file = ActiveRecording.outputFile!!
        // The recording file is created in cacheDir.
        assertEquals(activity.cacheDir, file.parentFile)
        val audio = byteArrayOf(0, 0, 0, 28, 102, 116, 121, 112, 77, 52, 65)
        file.writeBytes(audio)
        // Moving the start time back by 2 500 ms makes the reported duration come out as the whole
        // number 2.
        ActiveRecording.startMs -= 2_500

        assertTrue(activity.call("MediaDownload.StopRecording").getJSONObject("data").getBoolean("acknowledged"))
        val event = activity.awaitEvent()
        assertEquals(MediaDownloadFunctions.StopRecording.RESULT_EVENT, event.getString("event"))
        val payload = event.getJSONObject("payload")
        assertTrue(payload.getBoolean("stopped"))
        // The "base64" field holds a full data URL with the audio/mp4 prefix, not bare base64.
        assertEquals("data:audio/mp4;base64," + Base64.encodeToString(audio, Base64.NO_WRAP), payload.getString("base64"))
        assertEquals("audio/mp4", payload.getString("mimeType"))
        assertEquals(2, payload.getInt("duration"))
        // Stopping deletes the temporary file after its bytes have been read.
        assertFalse(file.exists())
    }

    @Test
    fun recordingNeedsThePermissionAndADiscardFiresNoEvent() {
        val activity = launchMain()
        val refused = activity.call("MediaDownload.StartRecording").getJSONObject("data")
        assertFalse(refused.getBoolean("started"))
        // Without RECORD_AUDIO the start is refused, and the error points the page to
        // RequestMicPermission.
        assertTrue(refused.getString("error").contains("RequestMicPermission"))

        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.call("MediaDownload.StartRecording")
        val file = ActiveRecording.outputFile!!.apply { writeBytes(byteArrayOf(1)) }
        activity.call("MediaDownload.StopRecording", """{"discard":true}""")
        idleUntil { !file.exists() }
        assertFalse(file.exists())
        // Events reach the page only through evaluateJavascript, so a null last script shows that
        // the discard dispatched nothing.
        assertNull(shadowOf(activity.webView).lastEvaluatedJavascript)

        // The discard ended the session, so a further stop answers synchronously with stopped
        // false and an error.
        val none = activity.call("MediaDownload.StopRecording").getJSONObject("data")
        assertFalse(none.getBoolean("stopped"))
        assertEquals("No recording in progress", none.getString("error"))
    }

    @Test
    fun aStopThatFailsStillFreesTheRecorderAndTheFile() {
        val activity = launchMain()
        val recorder = object : MediaRecorder(activity) {
            override fun stop() { throw IllegalStateException("stop failed") }
        }
        val file = File(activity.cacheDir, "failed.mp4").apply { writeBytes(byteArrayOf(1)) }
        // Installing the throwing recorder and its file directly lets StopRecording act on them
        // without a real start.
        ActiveRecording.mediaRecorder = recorder
        ActiveRecording.outputFile = file
        activity.call("MediaDownload.StopRecording")

        // The exception's message becomes the event's error, yet the recorder is still released
        // and the file deleted.
        assertEquals("stop failed", activity.awaitEvent().getJSONObject("payload").getString("error"))
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)
        assertFalse(file.exists())
    }

    @Test
    fun aStartWhileTheLastStopRunsKeepsBothSessions() {
        val activity = launchMain()
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val stopping = CountDownLatch(1)
        // stop() blocks on the latch, so the first stop is still running on its thread when the
        // next start is called.
        ActiveRecording.mediaRecorder = object : MediaRecorder(activity) {
            override fun stop() = stopping.await()
        }
        ActiveRecording.outputFile = File(activity.cacheDir, "first.mp4").apply { writeBytes(byteArrayOf(7)) }
        activity.call("MediaDownload.StopRecording")
        activity.call("MediaDownload.StartRecording")
        // This is the recorder installed by the new start, taken while the old stop is still
        // blocked.
        val next = ActiveRecording.mediaRecorder
        stopping.countDown()

        val payload = activity.awaitEvent().getJSONObject("payload")
        // The event carries the single byte 7 written to first.mp4, so the finishing stop reported
        // its own session and not the new one.
        assertEquals("data:audio/mp4;base64,Bw==", payload.getString("base64"))
        // The finishing stop left the new session's recorder in place.
        assertSame(next, ActiveRecording.mediaRecorder)
    }
}
