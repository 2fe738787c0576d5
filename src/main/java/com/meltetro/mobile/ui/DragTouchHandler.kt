/*
 * Feeds drag gestures into shared Compose state: touchX and touchY take the start offset, then
 * each later pointer position, and isHeld stays true from drag start until the drag ends or is
 * cancelled.
 */
package com.meltetro.mobile.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragTouchHandler(
    private val touchX: MutableFloatState,
    private val touchY: MutableFloatState,
    private val isHeld: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // End and cancel only clear isHeld and leave the coordinates at the last position, so
        // readers should check isHeld before using them.
        detectDragGestures(
            onDragStart = { off -> touchX.floatValue = off.x; touchY.floatValue = off.y; isHeld.value = true },
            onDragEnd   = { isHeld.value = false },
            onDragCancel= { isHeld.value = false },
            onDrag      = { ch, _ -> touchX.floatValue = ch.position.x; touchY.floatValue = ch.position.y },
        )
    }
}
