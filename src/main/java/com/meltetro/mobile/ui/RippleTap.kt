package com.meltetro.mobile.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset

// ── Ripple touch handler ──────────────────────────────────────────────────
//
// press   → move the touch point, mark held and stamp a ripple
// release → clear the held state
internal suspend fun PressGestureScope.rippleTap(
    offset: Offset,
    ripples: SnapshotStateList<Triple<Float, Float, Long>>,
    touchX:  MutableFloatState,
    touchY:  MutableFloatState,
    isHeld:  MutableState<Boolean>,
) {
    touchX.floatValue = offset.x
    touchY.floatValue = offset.y
    isHeld.value = true
    // Each ripple stores x, y and its start time in wall-clock milliseconds.
    ripples.add(Triple(offset.x, offset.y, System.currentTimeMillis()))
    // Keep only the five most recent ripples
    while (ripples.size > 5) {
        ripples.removeAt(0)
    }
    // Cancellation also resumes here, and the result is ignored, so the held flag is cleared
    // whether the finger lifts or the gesture is cancelled.
    tryAwaitRelease()
    isHeld.value = false
}
