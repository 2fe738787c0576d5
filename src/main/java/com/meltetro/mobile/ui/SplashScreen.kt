package com.meltetro.mobile.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.meltetro.mobile.R

/**
 * The splash over the WebView: the splash image, a ring at each ripple and a dot at the touch
 * point while it is held. The caller owns the state that the touch handlers write.
 */
@Composable
internal fun SplashScreen(
    ripples: SnapshotStateList<Triple<Float, Float, Long>>,
    touchX: MutableFloatState,
    touchY: MutableFloatState,
    isHeld: MutableState<Boolean>,
) {
    Box(
        Modifier.fillMaxSize()
            .pointerInput(Unit, RippleTapHandler(ripples, touchX, touchY, isHeld))
            .pointerInput(Unit, DragTouchHandler(touchX, touchY, isHeld)),
    ) {
        Image(painterResource(R.drawable.splash), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Canvas(Modifier.fillMaxSize()) {
            ripples.forEach { (x, y, _) -> drawCircle(Color.White, 48f, Offset(x, y), style = Stroke(6f)) }
            if (isHeld.value) drawCircle(Color.Yellow, 24f, Offset(touchX.floatValue, touchY.floatValue))
        }
    }
}
