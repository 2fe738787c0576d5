package com.dordadex.contacts

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.meltetro.mobile.bridge.BridgeFunction
import com.meltetro.mobile.bridge.BridgeResponse
import com.meltetro.mobile.utils.NativeActionCoordinator
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Camera functions for capturing single photos via the device camera.
 *
 * TakePhoto launches the Camera app and captures a photo, using the standard
 * ActivityResultContracts for the camera permission.
 */
object CameraFunctions {
    /**
     * Also used for the log messages of this function only.
     */
    private const val TAG = "CameraFunctions"
    /**
     * Used whenever execute gets no string "event" parameter, so a capture reports through the
     * gallery selection event by default.
     */
    private const val DEFAULT_EVENT = "Native\\Mobile\\Events\\Gallery\\MediaSelected"

    /**
     * Take a photo using the device camera.
     *
     * Opens the Camera app, captures a photo, and returns the result as
     * base64-encoded data in a files array.
     *
     * Parameters:
     *   - event (optional): Event to dispatch (default: Gallery MediaSelected)
     *   - id (optional): Correlation ID echoed in event data
     *
     * Returns: { acknowledged: true } immediately
     * Dispatches: the event with a files array
     */
    class TakePhoto(
        private val activity: FragmentActivity
    ) : BridgeFunction {

        /**
         * Set by each execute and read later by the asynchronous callbacks. A second execute
         * before the first result arrives replaces them, and both results then carry the newer id
         * and event.
         */
        private var pendingId: String? = null
        private var pendingEvent: String = DEFAULT_EVENT
        /**
         * Stays null until launchCamera has built a URI, and it is never reset after use.
         */
        private var photoUri: Uri? = null

        // Launcher for CAMERA permission
        private val permissionLauncher: ActivityResultLauncher<String> =
            activity.registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                if (granted) {
                    // Once the permission is granted, this goes straight on to capture without
                    // calling execute again.
                    launchCamera()
                } else {
                    dispatchCancelled("CAMERA permission denied.")
                }
            }

        // Launcher for TakePicture (captures to a file URI)
        private val cameraLauncher: ActivityResultLauncher<Uri> =
            activity.registerForActivityResult(
                ActivityResultContracts.TakePicture()
            ) { success ->
                if (success) {
                    val uri = photoUri
                    if (uri == null) {
                        // The TakePicture callback does not return the URI, so the value saved
                        // before launch is the only way to find the written file.
                        dispatchCancelled("Photo URI was null after capture.")
                        return@registerForActivityResult
                    }
                    processPhoto(uri)
                } else {
                    // TakePicture reports false when the user backs out, so this cancellation has
                    // no "error" key. Any file the camera app began is deleted.
                    photoUri?.let { activity.contentResolver.delete(it, null, null) }
                    dispatchCancelled()
                }
            }

        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            // Extract event and id from parameters
            pendingEvent = parameters["event"] as? String ?: DEFAULT_EVENT
            pendingId = parameters["id"] as? String

            // Checked on the calling thread, but launchers must be launched on the main thread,
            // hence runOnUiThread.
            val hasPermission = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED

            activity.runOnUiThread {
                if (hasPermission) {
                    launchCamera()
                } else {
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }
            }

            // Returns before any capture takes place, and the outcome arrives only through the
            // dispatched event.
            return BridgeResponse.success(mapOf("acknowledged" to true))
        }

        private fun launchCamera() {
            try {
                // Create a temp file for the photo
                val photoDir = File(activity.cacheDir, "camera-photos")
                // The return value is ignored, because mkdirs returns false when the directory
                // already exists.
                photoDir.mkdirs()
                // A random name per capture keeps later photos from overwriting earlier ones in
                // the cache.
                val photoFile = File(photoDir, "photo_${UUID.randomUUID()}.jpg")

                // The authority must match the FileProvider declared for this package. A path the
                // provider does not cover throws, which ends up in the catch below as a
                // cancellation.
                val uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.fileprovider",
                    photoFile
                )

                photoUri = uri
                cameraLauncher.launch(uri)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to launch camera: ${e.message}", e)
                dispatchCancelled(e.message)
            }
        }

        private fun processPhoto(uri: Uri) {
            // Reading and encoding run off the main thread because the whole file is loaded into
            // memory.
            Thread {
                try {
                    val contentResolver = activity.contentResolver
                    val inputStream = contentResolver.openInputStream(uri)
                        ?: return@Thread dispatchCancelled("Could not read photo.")

                    val bytes = inputStream.use { it.readBytes() }
                    // The payload carries the bytes, so the cached file is no longer needed.
                    contentResolver.delete(uri, null, null)
                    // NO_WRAP keeps the output on one line so it fits inside the data URL. Base64
                    // is about 4/3 the input size, for example 3 MB becomes 4 MB, and it is stored
                    // twice in fileObj.
                    val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                    val mimeType = contentResolver.getType(uri) ?: "image/jpeg"
                    // This name is independent of the cached file's UUID name.
                    val fileName = "photo_${System.currentTimeMillis()}.jpg"

                    val fileObj = JSONObject().apply {
                        put("name", fileName)
                        put("mimeType", mimeType)
                        // This is the raw byte count, not the base64 length.
                        put("size", bytes.size)
                        put("base64", base64)
                        put("dataUrl", "data:$mimeType;base64,$base64")
                    }

                    val payload = JSONObject().apply {
                        put("success", true)
                        put("cancelled", false)
                        put("files", JSONArray().put(fileObj))
                        put("count", 1)
                        pendingId?.let { put("id", it) }
                    }

                    Log.d(TAG, "✅ Photo captured: $fileName (${bytes.size} bytes)")
                    dispatch(payload)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to process photo: ${e.message}", e)
                    dispatchCancelled(e.message)
                }
            }.start()
        }

        private fun dispatchCancelled(error: String? = null) {
            val payload = JSONObject().apply {
                put("success", false)
                put("cancelled", true)
                put("files", JSONArray())
                put("count", 0)
                // A null or blank message leaves the "error" key out entirely.
                if (!error.isNullOrBlank()) {
                    put("error", error)
                }
                pendingId?.let { put("id", it) }
            }
            dispatch(payload)
        }

        private fun dispatch(payload: JSONObject) {
            // Posting to the main looper makes dispatch safe to call from the worker thread in
            // processPhoto.
            Handler(Looper.getMainLooper()).post {
                NativeActionCoordinator.dispatchEvent(
                    activity,
                    pendingEvent,
                    payload.toString()
                )
            }
        }
    }
}
