/*
 * Tests how the splash view handles touch. The touch helper dispatches a single MotionEvent to the
 * splash and then idles the main looper so the resulting state updates are applied. ripplePoints
 * reduces each ripple to its first and second values so they can be compared as points. A press
 * adds a ripple at the touched point and sets isHeld and the touch coordinates, a release clears
 * isHeld, and a move updates the coordinates without adding a ripple.
 */
package com.meltetro.mobile.ui

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.meltetro.mobile.MainActivity
import com.meltetro.mobile.launchMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    private fun MainActivity.touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // The event's down time and event time are both now, with metaState 0.
        splash.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only first and second are kept from each ripple entry, so the assertions compare x and y
     * alone.
     */
    private val MainActivity.ripplePoints get() = ripples.map { it.first to it.second }

    @Test
    fun aPressStampsARippleAndReleaseClearsTheHeldPoint() {
        val activity = launchMain()
        activity.touch(MotionEvent.ACTION_DOWN, 10f, 20f)
        assertEquals(listOf(10f to 20f), activity.ripplePoints)
        assertTrue(activity.isHeld.value)
        assertEquals(10f to 20f, activity.touchX.floatValue to activity.touchY.floatValue)
        activity.touch(MotionEvent.ACTION_UP, 10f, 20f)
        assertFalse(activity.isHeld.value)

        for (i in 1..5) {
            activity.touch(MotionEvent.ACTION_DOWN, 30f + i, 40f)
            activity.touch(MotionEvent.ACTION_UP, 30f + i, 40f)
        }
        // Six presses in all leave only the last five points, in the order they were pressed, so
        // the first ripple at 10,20 has gone.
        assertEquals((1..5).map { 30f + it to 40f }, activity.ripplePoints)
    }

    @Test
    fun aDragMovesTheTouchPointWithoutAddingARipple() {
        val activity = launchMain()
        activity.touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        activity.touch(MotionEvent.ACTION_MOVE, 80f, 90f)
        activity.touch(MotionEvent.ACTION_MOVE, 120f, 150f)
        assertEquals(120f to 150f, activity.touchX.floatValue to activity.touchY.floatValue)
        // The two moves, to 80,90 and 120,150, add no ripples, so only the ripple from the press
        // remains.
        assertEquals(listOf(10f to 10f), activity.ripplePoints)
        activity.touch(MotionEvent.ACTION_UP, 120f, 150f)
        assertFalse(activity.isHeld.value)
    }
}
