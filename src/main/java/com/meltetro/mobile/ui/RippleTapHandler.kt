/*
 * Routes each press from tap detection to rippleTap, which moves the shared touch point, sets
 * isHeld, adds a timestamped ripple while keeping at most five, and clears isHeld after release or
 * cancellation.
 */
package com.meltetro.mobile.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class RippleTapHandler(
    private val ripples: SnapshotStateList<Triple<Float, Float, Long>>,
    private val touchX:  MutableFloatState,
    private val touchY:  MutableFloatState,
    private val isHeld:  MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onPress is given, so taps, double taps and long presses do nothing more.
        detectTapGestures(
            onPress = { offset -> rippleTap(offset, ripples, touchX, touchY, isHeld) }
        )
    }
}
