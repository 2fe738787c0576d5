package com.dordadex.mediadownload

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Log

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.meltetro.mobile.bridge.BridgeFunction
import com.meltetro.mobile.bridge.BridgeResponse
import com.meltetro.mobile.utils.NativeActionCoordinator

import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder

import org.json.JSONObject

/**
 * Native functions for saving media from a URL or a data URL,
 * and native audio recording via MediaRecorder.
 *
 * Functions:
 *   - Save                  (url → MediaStore + notification)
 *   - RequestMicPermission  (prompt for RECORD_AUDIO)
 *   - StartRecording        (begin MediaRecorder session)
 *   - StopRecording         (→ base64 audio payload via RecordingComplete event)
 */
object MediaDownloadFunctions {

    private const val TAG = "MediaDownloadFunctions"
    private const val DOWNLOAD_CHANNEL_ID   = "dordadex-downloads"
    private const val DOWNLOAD_CHANNEL_NAME  = "Dordadex Downloads"

    // ─── Save ───────────────────────────────────────────────────────

    /**
     * Save files (photos, PDFs, videos, spreadsheets) to the device's
     * Pictures, Movies or Downloads folder and show a system notification on completion.
     *
     * The `url` may be:
     *   - an HTTP(S) URL  → downloaded via HttpURLConnection
     *   - a `data:` URL   → decoded locally (base64 or URL-encoded)
     *
     * Parameters:
     *   url      : String  – HTTP(S) download URL or data URL
     *   filename : String? – File name with extension (derived from URL if omitted)
     *   mimeType : String? – MIME type (guessed from extension if omitted)
     *
     * Returns: { acknowledged: Boolean, filename: String }
     */
    class Save(private val activity: FragmentActivity) : BridgeFunction {
        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            val url = parameters["url"] as? String
                ?: return BridgeResponse.success(mapOf(
                    "acknowledged" to false,
                    "error" to "Missing url parameter"
                ))

            // A data URL holds no file name, only a media type, e.g. "image/png" in
            // "data:image/png;base64,AAAA".
            val dataUrlType = if (url.startsWith("data:", ignoreCase = true))
                url.substringAfter(':').substringBefore(',').substringBefore(';') else null
            val rawFilename: String = parameters["filename"] as? String
                ?: if (dataUrlType != null) "download"
                else url.split("/").last().split("?").first().ifEmpty { "download" }
            // Characters not allowed in file names become "_", e.g. "report:v1.pdf" gives
            // "report_v1.pdf".
            val filename = sanitizeFileName(rawFilename)

            // An explicit mimeType wins, then a data URL's own type; otherwise the extension
            // decides, and the MIME type later picks the target folder.
            val mimeType = parameters["mimeType"] as? String
                ?: dataUrlType?.ifEmpty { null }
                ?: guessMimeType(filename)

            // Download and save run off the calling thread, so the response below is returned
            // before the file exists; failures only reach the log.
            Thread {
                try {
                    val bytes = resolveBytes(url)
                    saveBytes(activity, bytes, filename, mimeType)
                    Log.d(TAG, "Saved media: $filename")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to save media: ${e.message}", e)
                }
            }.start()

            return BridgeResponse.success(
                mapOf(
                    "acknowledged" to true,
                    "filename" to filename
                )
            )
        }

        // ── Bytes resolution ────────────────────────────────────────

        /**
         * Return raw bytes from either an HTTP(S) URL or a `data:` URI.
         */
        private fun resolveBytes(source: String): ByteArray {
            return when {
                source.startsWith("data:", ignoreCase = true) -> {
                    val commaIdx = source.indexOf(',')
                    // A "data:" URL without a comma has no body to decode.
                    if (commaIdx <= 0) throw IllegalArgumentException("Invalid data URL")
                    // Skips the 5 characters of "data:", e.g. "data:image/png;base64,AAAA" gives
                    // meta "image/png;base64"; Save has already read the media type.
                    val meta = source.substring(5, commaIdx)
                    val body = source.substring(commaIdx + 1)
                    val isBase64 = meta.contains(";base64", ignoreCase = true)
                    // Non-base64 bodies are percent-decoded as UTF-8 text, where "+" also becomes
                    // a space.
                    if (isBase64) Base64.decode(body, Base64.DEFAULT)
                    else URLDecoder.decode(body, Charsets.UTF_8.name()).toByteArray(Charsets.UTF_8)
                }
                else -> {
                    // Any other scheme is opened as a URL; a connection that is not HTTP(S) fails
                    // this cast and lands in Save's catch.
                    val connection = URL(source).openConnection() as HttpURLConnection
                    connection.connectTimeout = 30_000
                    // The read timeout is per blocking read, not for the whole transfer; readBytes
                    // holds the full body in memory.
                    connection.readTimeout = 60_000
                    connection.connect()
                    val bytes = connection.inputStream.use { stream -> stream.readBytes() }
                    connection.disconnect()
                    bytes
                }
            }
        }

        // ── MediaStore save ─────────────────────────────────────────

        /**
         * Save bytes via MediaStore into Pictures, Movies or Downloads depending
         * on the MIME type, then show a system download-complete notification.
         */
        private fun saveBytes(activity: FragmentActivity, bytes: ByteArray, filename: String, mimeType: String) {
            val isImage = mimeType.startsWith("image/")
            val isVideo = mimeType.startsWith("video/")
            val relativePath = when {
                isImage -> Environment.DIRECTORY_PICTURES
                isVideo -> Environment.DIRECTORY_MOVIES
                else    -> Environment.DIRECTORY_DOWNLOADS
            }

            val collection = when {
                // VOLUME_EXTERNAL_PRIMARY, MediaStore.Downloads and RELATIVE_PATH need API 29 or
                // later.
                isImage -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                isVideo -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                else    -> MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            }
            val resolver = activity.contentResolver
            // A null from insert or openOutputStream becomes an exception, which the Save thread
            // logs; no notification is shown then.
            val uri = resolver.insert(collection, values)
                ?: throw Exception("MediaStore insert returned null")
            resolver.openOutputStream(uri)?.use { out: OutputStream ->
                out.write(bytes)
            } ?: throw Exception("openOutputStream returned null")

            // The notification gets the content URI, so tapping it opens the saved item.
            notifyDownloadComplete(activity, filename, mimeType, uri)
        }

        // ── Notification ────────────────────────────────────────────

        private fun onMediaScanned(activity: FragmentActivity, filename: String, mimeType: String, scannedUri: Uri?) {
            if (scannedUri != null) {
                notifyDownloadComplete(activity, filename, mimeType, scannedUri)
            }
        }

        /**
         * Re-creating an existing channel is allowed and keeps the user's importance setting, so
         * this can run before every notification.
         */
        private fun ensureDownloadChannel(context: Context) {
            val channel = NotificationChannel(
                DOWNLOAD_CHANNEL_ID,
                DOWNLOAD_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Download completion notifications"
            }
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }

        private fun notifyDownloadComplete(activity: FragmentActivity, filename: String, mimeType: String, uri: Uri) {
            ensureDownloadChannel(activity)

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                // Lets the app chosen by ACTION_VIEW read the MediaStore URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // Android 12+ requires an explicit mutability flag; FLAG_UPDATE_CURRENT replaces the
            // intent of an existing one with the same request code.
            val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // The filename hash is masked to be non-negative, e.g. -5 becomes 2147483643; the same
            // filename always maps to the same code.
            val pendingIntent = PendingIntent.getActivity(
                activity,
                filename.hashCode() and Int.MAX_VALUE,
                intent,
                pendingFlags
            )

            // Priority and defaults only apply below API 26; from API 26 on the channel's
            // importance decides.
            val notification = NotificationCompat.Builder(activity, DOWNLOAD_CHANNEL_ID)
                .setSmallIcon(activity.applicationInfo.icon)
                .setContentTitle("Download complete")
                .setContentText(filename)
                .setStyle(NotificationCompat.BigTextStyle().bigText("$filename saved to Downloads"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setDefaults(android.app.Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .build()

            // Uses the same id as the request code, so saving the same filename again replaces the
            // earlier notification; on API 33+ it is dropped unless POST_NOTIFICATIONS is granted.
            NotificationManagerCompat.from(activity)
                .notify(filename.hashCode() and Int.MAX_VALUE, notification)
        }

        // ── Helpers ─────────────────────────────────────────────────

        private fun sanitizeFileName(name: String): String =
            name.replace(Regex("[/\\\\:*?\"<>|]"), "_")

        private fun guessMimeType(filename: String): String {
            // No dot gives an empty extension and octet-stream, e.g. "Photo.JPG" gives "jpg" and
            // image/jpeg.
            val ext = filename.substringAfterLast('.', "").lowercase()
            return when (ext) {
                "jpg", "jpeg" -> "image/jpeg"
                "png"         -> "image/png"
                "webp"        -> "image/webp"
                "gif"         -> "image/gif"
                "mp4"         -> "video/mp4"
                "mov"         -> "video/quicktime"
                "pdf"         -> "application/pdf"
                "xls"         -> "application/vnd.ms-excel"
                "xlsx"        -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                "csv"         -> "text/csv"
                "mp3"         -> "audio/mpeg"
                else          -> "application/octet-stream"
            }
        }
    }

    // ─── RequestMicPermission ───────────────────────────────────────

    /**
     * Request RECORD_AUDIO permission. Sets up an ActivityResultLauncher
     * that fires the RESULT_EVENT after the user responds.
     *
     * Event payload: { granted: Boolean }
     *
     * Returns: { acknowledged: true }
     */
    class RequestMicPermission(private val activity: FragmentActivity) : BridgeFunction {

        companion object {
            const val RESULT_EVENT = "Native\\Mobile\\Events\\Audio\\PermissionResult"
        }

        /**
         * registerForActivityResult must run before the activity is STARTED, so this object must
         * be built during activity creation.
         */
        private val permissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            val granted = results[Manifest.permission.RECORD_AUDIO] == true
            dispatchResult(granted)
        }

        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            val alreadyGranted = ContextCompat.checkSelfPermission(
                activity, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED

            if (alreadyGranted) {
                // Without a prompt the event is still fired, so each call yields exactly one
                // PermissionResult.
                dispatchResult(true)
            } else {
                activity.runOnUiThread {
                    // The launcher must be launched on the main thread.
                    permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
                }
            }

            return BridgeResponse.success(mapOf("acknowledged" to true))
        }

        private fun dispatchResult(granted: Boolean) {
            val payload = JSONObject().apply { put("granted", granted) }
            // Dispatch always happens on the main looper, whatever thread called.
            Handler(Looper.getMainLooper()).post {
                NativeActionCoordinator.dispatchEvent(activity, RESULT_EVENT, payload.toString())
            }
        }
    }

    // ─── StartRecording ─────────────────────────────────────────────

    /**
     * Start a native M4A/AAC recording session via MediaRecorder.
     * The output file is stored in the app's cache directory.
     * Returns immediately — no event fired here (call StopRecording to retrieve data).
     *
     * Returns: { started: Boolean }
     */
    class StartRecording(private val activity: FragmentActivity) : BridgeFunction {

        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            val hasPermission = ContextCompat.checkSelfPermission(
                activity, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasPermission) {
                return BridgeResponse.success(mapOf(
                    "started" to false,
                    "error" to "Permission not granted — call RequestMicPermission first"
                ))
            }

            // Clear any previous session
            ActiveRecording.clear()

            // The millisecond timestamp keeps file names distinct between sessions.
            val outputFile = File(activity.cacheDir, "dordadex-rec-${System.currentTimeMillis()}.mp4")

            // This block runs later on the UI thread; the returned "started" value does not depend
            // on prepare or start, whose errors only reach the log.
            activity.runOnUiThread {
                try {
                    // The MediaRecorder(Context) constructor needs API 31 or later.
                    val recorder = MediaRecorder(activity)
                    // Setter order is required: source, then format, then encoder and its
                    // settings, all before prepare; other orders throw IllegalStateException.
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    // 96 kbps AAC is about 12,000 bytes per second, roughly 720 KB per minute.
                    recorder.setAudioSamplingRate(44100)
                    recorder.setAudioEncodingBitRate(96000)
                    recorder.setOutputFile(outputFile.absolutePath)
                    recorder.prepare()
                    recorder.start()

                    // State is stored only after start succeeds, so a failed start leaves
                    // StopRecording reporting no recording.
                    ActiveRecording.mediaRecorder = recorder
                    ActiveRecording.outputFile = outputFile
                    ActiveRecording.startMs = System.currentTimeMillis()

                    Log.d(TAG, "🎙️ Native recording started: ${outputFile.name}")
                } catch (e: Exception) {
                    Log.e(TAG, "StartRecording failed: ${e.message}", e)
                }
            }

            return BridgeResponse.success(mapOf("started" to true))
        }
    }

    // ─── StopRecording ──────────────────────────────────────────────

    /**
     * Stop the active recording session, read the file bytes, and dispatch
     * the RESULT_EVENT with the audio as a base64 data-URI string.
     * With `discard` set, the file is deleted and no event is fired.
     *
     * Payload:  { stopped: true, base64: String, mimeType: String, duration: Int }
     * Error:    { stopped: false, error: String }
     *
     * Returns: { acknowledged: true }
     */
    class StopRecording(private val activity: FragmentActivity) : BridgeFunction {

        companion object {
            const val RESULT_EVENT = "Native\\Mobile\\Events\\Audio\\RecordingComplete"
        }

        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            // The session is taken out of the shared fields here, so the thread below works on it
            // alone and a StartRecording made meanwhile keeps its own.
            val recorder = ActiveRecording.mediaRecorder
            val file     = ActiveRecording.outputFile
            val startMs  = ActiveRecording.startMs
            // Absent or non-Boolean "discard" means keep the recording.
            val discard  = parameters["discard"] as? Boolean ?: false

            // This path fires no event; the error is in the return value only.
            if (recorder == null || file == null) {
                return BridgeResponse.success(mapOf(
                    "stopped" to false,
                    "error"   to "No recording in progress"
                ))
            }

            ActiveRecording.mediaRecorder = null
            ActiveRecording.outputFile = null

            // Stop, read and encode on a background thread
            Thread {
                try {
                    // stop throws if no valid audio was captured, e.g. when called right after
                    // start; that ends in the error event below.
                    recorder.stop()
                    recorder.release()

                    // Whole seconds, truncated: 2,900 ms gives 2.
                    val duration = ((System.currentTimeMillis() - startMs) / 1000).toInt()

                    // Discarding deletes the file and fires no event.
                    if (discard) {
                        file.delete()
                        Log.d(TAG, "🗑️ Recording discarded")
                        return@Thread
                    }

                    val bytes = file.readBytes()
                    // NO_WRAP keeps the data URI on one line; base64 adds a third, so 720,000
                    // bytes become 960,000 characters.
                    val b64   = Base64.encodeToString(bytes, Base64.NO_WRAP)

                    // The file is deleted after reading, so the event payload holds the only copy.
                    file.delete()

                    val payload = JSONObject().apply {
                        put("stopped",  true)
                        put("base64",   "data:audio/mp4;base64,$b64")
                        put("mimeType", "audio/mp4")
                        put("duration", duration)
                    }

                    Log.d(TAG, "✅ Recording stopped. Duration: ${duration}s, size: ${bytes.size}B")

                    Handler(Looper.getMainLooper()).post {
                        NativeActionCoordinator.dispatchEvent(activity, RESULT_EVENT, payload.toString())
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "StopRecording failed: ${e.message}", e)
                    // Releasing again is allowed, and frees the microphone when stop threw.
                    recorder.release()
                    file.delete()
                    // Errors use the same RESULT_EVENT with stopped set to false.
                    val errPayload = JSONObject().apply {
                        put("stopped", false)
                        put("error",   e.message ?: "Unknown error")
                    }
                    Handler(Looper.getMainLooper()).post {
                        NativeActionCoordinator.dispatchEvent(activity, RESULT_EVENT, errPayload.toString())
                    }
                }
            }.start()

            return BridgeResponse.success(mapOf("acknowledged" to true))
        }
    }
}
