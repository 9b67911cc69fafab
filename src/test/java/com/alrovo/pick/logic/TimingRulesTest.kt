/*
 * Checks time-driven view logic by stepping the main looper by hand: a Timer counting down into a
 * text view and a bar's scaleX, a ResultAnimator handing out list values a fixed delay apart, and
 * a SpriteSheetView playing a set number of cycles. Each is traced against exact millisecond
 * counts.
 */
package com.alrovo.pick.logic

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.alrovo.pick.model.AnimationCycleListener
import com.alrovo.pick.model.SpriteData
import com.alrovo.pick.view.SpriteSheetView
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class TimingRulesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Runs ms/16 frames of 16 ms each and drops any remainder, so frames(352) is exactly 22
     * frames.
     */
    private fun frames(ms: Long) = repeat((ms / 16).toInt()) { idle(16) }
    private val bar = View(ctx)
    private val text = TextView(ctx)

    // Unpaused, one idle call runs frame after frame to an animation's end; paused, one frame per call.
    @Before
    fun frameByFrame() = ShadowChoreographer.setPaused(true)

    private fun shows(t: Timer, ms: Long, s: String) {
        assertEquals(ms, t.getCurrentMillis())
        assertEquals(s, text.text.toString())
        // The bar's scaleX must equal remaining time over interval: 66_000 of 70_000 is about
        // 0.943.
        assertEquals(ms / t.getIntervalMillis().toFloat(), bar.scaleX, 1e-6f)
    }

    @Test
    fun timerCountsDownAndFinishesOnce() {
        var done = 0
        val t = Timer(bar, text, 70_000, onFinished = { done++ })
        t.start()
        idle(4000)
        shows(t, 66_000, "01:06")
        assertTrue(t.isRunning())
        // 4000 + 65984 leaves 16 ms, which still reads 00:00, so partial seconds are dropped, not
        // rounded up.
        idle(65_984)
        shows(t, 16, "00:00")
        assertEquals(0, done)
        idle(16)
        shows(t, 0, "00:00")
        idle(5_000)
        assertEquals(1, done)
        assertFalse(t.isRunning())
    }

    @Test
    fun setIntervalKeepsRatioOrClamps() {
        val t = Timer(bar, text, 10_000, 5_000)
        // Keeping the ratio maps 5_000 of 10_000 to 10_000 of 20_000. Without it the time stays at
        // 10_000 unless the new interval is shorter, which clamps it to 4_000.
        t.setInterval(20_000, keepRatio = true)
        shows(t, 10_000, "00:10")
        t.setInterval(40_000)
        shows(t, 10_000, "00:10")
        t.setInterval(4_000)
        shows(t, 4_000, "00:04")
    }

    @Test
    fun animatorStepsApartThenDoneOnce() {
        val log = mutableListOf<String>()
        val a = ResultAnimator({ i, v -> log += "$i=$v" }, { log += "done" }, 100)
        a.start(listOf(7, 8, 9))
        // idle(0) already fires index 0, so currentIndex then points to the next value.
        idle(0)
        assertEquals(listOf("0=7") to 1, log.toList() to a.currentIndex)
        // The next value waits the full 100 ms: none at 99 ms, one at 100.
        idle(99)
        assertEquals(1, log.size)
        idle(1)
        assertEquals(listOf("0=7", "1=8") to 2, log.toList() to a.currentIndex)
        idle(100)
        assertEquals(3, log.size)
        idle(100)
        idle(1000)
        assertEquals(listOf("0=7", "1=8", "2=9", "done"), log)
        assertFalse(a.isRunning)
    }

    @Test
    fun skipToEndFiresRemainingThenDone() {
        val log = mutableListOf<String>()
        val a = ResultAnimator({ i, v -> log += "$i=$v" }, { log += "done" }, 100)
        a.start(listOf(1, 2, 3))
        idle(0)
        // The remaining values fire at once, then done, leaving currentIndex at the list size.
        a.skipToEnd(fireRemaining = true)
        assertEquals(listOf("0=1", "1=2", "2=3", "done") to 3, log.toList() to a.currentIndex)
        idle(1000)
        assertEquals(4, log.size)
        assertFalse(a.isRunning)
    }

    @Test
    fun spritePlaysRepeatCountPlusOneCyclesThenNotifiesWithView() {
        // Pairs of repeatCount and expected cycles: 0 plays one cycle, 2 plays three.
        listOf(0 to 1, 2 to 3).forEach { (rc, cycles) ->
            val v = SpriteSheetView(ctx)
            // Four frames at 10 fps make one 400 ms cycle.
            v.contentFps = 10
            v.repeatCount = rc
            v.applySpriteData(SpriteData(Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888), List(4) { Rect(it * 10, 0, it * 10 + 10, 10) }))
            val ends = mutableListOf<SpriteSheetView>()
            var onEnd = 0
            v.setAnimationCycleListener(object : AnimationCycleListener {
                override fun onAnimationCycleEnd(view: SpriteSheetView) { ends += view }
            })
            v.startAnimation { onEnd++ }
            // 48 ms short of the end nothing is reported. 96 ms later the listener has the view
            // and the end callback has run once, and neither repeats afterwards.
            frames(cycles * 400L - 48)
            assertTrue(ends.isEmpty())
            frames(96)
            assertEquals(listOf(v) to 1, ends.toList() to onEnd)
            frames(2000)
            assertEquals(listOf(v) to 1, ends.toList() to onEnd)
        }
    }
}
