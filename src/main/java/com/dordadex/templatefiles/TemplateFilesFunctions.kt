/*
 * Lets a bridge caller pick photos, videos or documents with Android's system pickers, copies each
 * chosen file into the app cache and reports the files as a JSON event. Pick.execute stores the
 * request in mutable pending fields. On the UI thread it then either opens a picker at once or
 * first asks for media permissions, whose callback opens the picker. Picker callbacks feed
 * handleResult, which copies the files on a background thread, and dispatchResult posts the
 * payload to NativeActionCoordinator on the main looper. Every step reads the same pending fields,
 * so a second execute before the first result arrives overwrites them.
 */
package com.dordadex.templatefiles

import android.Manifest
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.meltetro.mobile.bridge.BridgeFunction
import com.meltetro.mobile.bridge.BridgeResponse
import com.meltetro.mobile.utils.NativeActionCoordinator
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object TemplateFilesFunctions {
    private const val TAG = "TemplateFilesFunctions"
    /**
     * Event name used when the caller passes no "event" string.
     */
    private const val DEFAULT_EVENT = "Native\\Mobile\\Events\\Gallery\\MediaSelected"

    /**
     * Holds the state of one request at a time. The launchers below are registered in the
     * constructor, and AndroidX requires that to happen before the activity reaches STARTED, so
     * Pick must be created early in the activity's life.
     */
    class Pick(private val activity: FragmentActivity) : BridgeFunction {
        /**
         * Echoed back as "id" in the payload so the caller can match the event to its request. It
         * is omitted when null.
         */
        private var pendingId: String? = null
        private var pendingEvent = DEFAULT_EVENT
        private var pendingMediaType = "all"
        private var pendingMultiple = false
        private var pendingMimeTypes: Array<String> = emptyArray()
        /**
         * Reset by execute and set by launchPicker, so each execute opens at most one picker.
         */
        private var pendingPickerStarted = false

        /**
         * A null uri means the user backed out. It becomes an empty list, which handleResult
         * reports as cancelled.
         */
        private val singlePhotoPicker =
            activity.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                handleResult(if (uri == null) emptyList() else listOf(uri))
            }

        private val multiplePhotoPicker =
            activity.registerForActivityResult(
                ActivityResultContracts.PickMultipleVisualMedia(10),
            ) { uris ->
                handleResult(uris)
            }

        private val singleDocumentPicker =
            activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                handleResult(if (uri == null) emptyList() else listOf(uri))
            }

        private val multipleDocumentPicker =
            activity.registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
                handleResult(uris)
            }

        private val permissionLauncher =
            activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
                val denied = permissions.any { !it.value }
                if (denied) {
                    dispatchResult(emptyList(), cancelled = true, error = "Media permission denied.")
                } else {
                    launchPicker()
                }
            }

        /**
         * Returns an acknowledgement at once, and the picked files arrive later as an event.
         * Values of the wrong type fall back to defaults through as?, so "multiple" sent as the
         * string "true" is read as false.
         */
        override fun execute(parameters: Map<String, Any>): Map<String, Any?> {
            pendingMediaType = parameters["mediaType"] as? String ?: "all"
            pendingMultiple = parameters["multiple"] as? Boolean ?: false
            pendingId = parameters["id"] as? String
            pendingEvent = parameters["event"] as? String ?: DEFAULT_EVENT
            pendingPickerStarted = false
            pendingMimeTypes = readMimeTypes(parameters["mimeTypes"])

            // Launchers must be started on the main thread. A launch failure is still reported to
            // the caller as a cancelled event carrying the exception message.
            activity.runOnUiThread {
                try {
                    val requiredPermissions = requestedPermissions()
                    if (requiredPermissions.isEmpty() || hasPermissions(requiredPermissions)) {
                        launchPicker()
                    } else {
                        permissionLauncher.launch(requiredPermissions)
                    }
                } catch (exception: Exception) {
                    Log.e(TAG, "Failed to launch picker: ${exception.message}", exception)
                    dispatchResult(emptyList(), cancelled = true, error = exception.message)
                }
            }

            return BridgeResponse.success(
                mapOf(
                    "acknowledged" to true,
                ),
            )
        }

        private fun launchPicker() {
            if (pendingPickerStarted) return
            pendingPickerStarted = true

            // Only the document branch uses mimeTypes. The photo picker filters by mediaType
            // alone, and any unknown mediaType falls through to the photo picker with images and
            // video.
            val mimeTypes = resolveMimeTypes(pendingMediaType)
            when (pendingMediaType.lowercase()) {
                "image", "video", "all" -> launchPhotoPicker()
                "document" -> launchDocumentPicker(mimeTypes)
                else -> launchPhotoPicker()
            }
        }

        private fun hasPermissions(permissions: Array<String>): Boolean =
            permissions.all {
                ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
            }

        /**
         * Permissions are asked only for gallery types without explicit mime types. For example,
         * "image" on API 33 with no mimeTypes yields just READ_MEDIA_IMAGES.
         */
        private fun requestedPermissions(): Array<String> {
            val shouldRequestGalleryPermissions =
                pendingMediaType.lowercase() in setOf("image", "video", "all") && pendingMimeTypes.isEmpty()

            // Below Android 13 these permissions don't exist, and the photo picker needs none.
            if (!shouldRequestGalleryPermissions || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return emptyArray()
            }

            return when (pendingMediaType.lowercase()) {
                "image" -> galleryPermissions(includeImage = true, includeVideo = false)
                "video" -> galleryPermissions(includeImage = false, includeVideo = true)
                else -> galleryPermissions(includeImage = true, includeVideo = true)
            }
        }

        private fun galleryPermissions(
            includeImage: Boolean,
            includeVideo: Boolean,
        ): Array<String> {
            val permissions = mutableListOf<String>()
            if (includeImage) {
                permissions += Manifest.permission.READ_MEDIA_IMAGES
            }
            if (includeVideo) {
                permissions += Manifest.permission.READ_MEDIA_VIDEO
            }
            return permissions.toTypedArray()
        }

        private fun handleResult(uris: List<Uri>) {
            // An empty result means the user picked nothing, and it is reported as cancelled with
            // no error.
            if (uris.isEmpty()) {
                dispatchResult(emptyList(), cancelled = true, error = null)
                return
            }

            // Any file that fails to copy is dropped. If every copy fails, the event has cancelled
            // false, an empty list and success false. Copying and encoding run off the main thread.
            Thread {
                val files = uris.mapNotNull(this::copyUriToCache)
                dispatchResult(files, cancelled = false, error = null)
            }.start()
        }

        private fun dispatchResult(
            files: List<Map<String, Any?>>,
            cancelled: Boolean,
            error: String?,
        ) {
            val payload =
                JSONObject().apply {
                    // success is true only when the request was not cancelled and at least one
                    // file copied.
                    put("success", !cancelled && files.isNotEmpty())
                    put("files", JSONArray(files))
                    put("count", files.size)
                    put("cancelled", cancelled)
                    // A null or blank error leaves the "error" key out entirely.
                    if (!error.isNullOrBlank()) put("error", error)
                    pendingId?.let { put("id", it) }
                }

            // handleResult calls this from a worker thread, so the event is posted back to the
            // main looper.
            Handler(Looper.getMainLooper()).post {
                NativeActionCoordinator.dispatchEvent(activity, pendingEvent, payload.toString())
            }
        }

        /**
         * Returns null when the stream can't be opened or anything throws. The caller then drops
         * that file.
         */
        private fun copyUriToCache(uri: Uri): Map<String, Any?>? {
            return try {
                val resolver = activity.contentResolver
                // The fallback name has no extension, so guessMimeType gives
                // "application/octet-stream" unless the resolver knows the type.
                val name = queryDisplayName(uri) ?: "template-file-${UUID.randomUUID()}"
                val mimeType = resolver.getType(uri) ?: guessMimeType(name)
                // Each file gets its own folder, so files of the same name don't overwrite each
                // other.
                val cacheDir = File(activity.cacheDir, "template-files/${UUID.randomUUID()}")
                // The folder is created before the copy and stays even when the copy fails.
                cacheDir.mkdirs()

                // Runs of slashes become "_", so the name stays a single entry inside its
                // folder. For example, "a//b.pdf" becomes "a_b.pdf".
                val target = File(cacheDir, sanitizeFileName(name))
                resolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(target).use { output ->
                        input.copyTo(output)
                    }
                } ?: return null

                // The file is read fully into memory for base64, which is about 4/3 its size: a 3
                // MB file gives a 4 MB string.
                mapOf(
                    "path" to target.absolutePath,
                    "uri" to uri.toString(),
                    "name" to target.name,
                    "mimeType" to mimeType,
                    "size" to target.length(),
                    "base64" to Base64.encodeToString(target.readBytes(), Base64.NO_WRAP),
                )
            } catch (exception: Exception) {
                Log.e(TAG, "Failed to cache picked file: ${exception.message}", exception)
                null
            }
        }

        /**
         * Reads DISPLAY_NAME from the first row. It gives null when there is no row, no such
         * column or any exception, and the finally block closes the cursor in every case.
         */
        private fun queryDisplayName(uri: Uri): String? {
            var cursor: Cursor? = null
            return try {
                cursor = activity.contentResolver.query(uri, null, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) cursor.getString(index) else null
                } else {
                    null
                }
            } catch (_: Exception) {
                null
            } finally {
                cursor?.close()
            }
        }

        private fun resolveMimeTypes(mediaType: String): Array<String> {
            // Caller-given mime types win over mediaType. For example, ["text/plain"] with
            // "document" opens the document picker for text/plain only.
            if (pendingMimeTypes.isNotEmpty()) {
                return pendingMimeTypes
            }

            // Without explicit types, "document" allows only PDFs.
            return when (mediaType.lowercase()) {
                "image" -> arrayOf("image/*")
                "video" -> arrayOf("video/*")
                "document" -> arrayOf("application/pdf")
                else -> arrayOf("image/*", "video/*", "application/pdf")
            }
        }

        private fun launchPhotoPicker() {
            val request =
                PickVisualMediaRequest(
                    when (pendingMediaType.lowercase()) {
                        "image" -> ActivityResultContracts.PickVisualMedia.ImageOnly
                        "video" -> ActivityResultContracts.PickVisualMedia.VideoOnly
                        else -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
                    },
                )

            if (pendingMultiple) {
                multiplePhotoPicker.launch(request)
            } else {
                singlePhotoPicker.launch(request)
            }
        }

        private fun launchDocumentPicker(mimeTypes: Array<String>) {
            if (pendingMultiple) {
                multipleDocumentPicker.launch(mimeTypes)
            } else {
                singleDocumentPicker.launch(mimeTypes)
            }
        }

        private fun sanitizeFileName(name: String): String =
            name.replace(Regex("""[\\/]+"""), "_")

        /**
         * Accepts a JSONArray or a List and drops blank entries. Any other value, such as a single
         * string, gives an empty array, which then lets mediaType choose the types.
         */
        private fun readMimeTypes(value: Any?): Array<String> =
            when (value) {
                is JSONArray ->
                    (0 until value.length())
                        .map { value.optString(it) }
                        .filter { it.isNotBlank() }
                        .toTypedArray()
                is List<*> ->
                    value
                        .mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
                        .toTypedArray()
                else -> emptyArray()
            }

        private fun guessMimeType(name: String): String =
            when (name.substringAfterLast('.', "").lowercase()) {
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "mp4" -> "video/mp4"
                "pdf" -> "application/pdf"
                else -> "application/octet-stream"
            }

    }
}
