package com.dordadex.mediadownload

import android.media.MediaRecorder

import java.io.File

/**
 * In-memory state for the active recording session.
 * StartRecording clears and writes here; StopRecording takes it out.
 */
internal object ActiveRecording {
    var mediaRecorder: MediaRecorder? = null
    var outputFile: File? = null
    var startMs: Long = 0L

    /**
     * Releases any recorder and deletes its file, so an earlier session's audio never stays in
     * cache.
     */
    fun clear() {
        try { mediaRecorder?.release() } catch (_: Exception) {}
        mediaRecorder = null
        outputFile?.delete()
        outputFile = null
        startMs = 0L
    }
}
