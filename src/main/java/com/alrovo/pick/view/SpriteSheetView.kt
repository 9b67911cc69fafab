/*
 * Plays a sprite sheet frame by frame. applySpriteData supplies the sheet bitmap and one source
 * rectangle per frame. startAnimation then registers the view as a Choreographer frame callback.
 * Each doFrame adds speed-scaled elapsed time, maps it to a frame index at contentFps, invalidates
 * when the index changes and posts itself again. onDraw copies the current rectangle into dstRect,
 * which is the view's area inset horizontally by contentPaddingPx. Playback ends according to
 * repeatCount, calling the onEnd callback and then the cycle listener.
 */
package com.alrovo.pick.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import com.alrovo.pick.model.AnimationCycleListener
import com.alrovo.pick.model.AnimationType
import com.alrovo.pick.model.SpriteData
import kotlin.math.max

class SpriteSheetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Choreographer.FrameCallback {

    private var spriteSheetBitmap: Bitmap? = null
    private var frameRects: List<Rect> = emptyList()
    private var currentFrameIndex = 0

    var type: AnimationType = AnimationType.RANDOM
    var repeatCount: Int = 0
    /**
     * Passes still allowed after the current one when repeatCount is positive. It is reloaded from
     * repeatCount on each start.
     */
    private var remainingRepeats: Int = 0

    private var running = false
    private var paused = false
    private var onEndCallback: (() -> Unit)? = null
    private var animationCycleListener: AnimationCycleListener? = null

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { isAntiAlias = true }
    private val dstRect = Rect()
    var contentPaddingPx: Int = 11
        set(value) {
            field = max(0, value)
            updateDstRect()
            invalidate()
        }
    var contentFps: Int = 60
        set(value) {
            field = value.coerceIn(1, 240)
            recomputeTiming()
        }
    var fps: Int = 60
        set(value) {
            field = value.coerceIn(1, 240)
            recomputeTiming()
        }
    /**
     * Scales elapsed time in doFrame, so 2f plays twice as fast. The floor keeps a zero or
     * negative speed from freezing playback.
     */
    var speed: Float = 1f
        set(value) {
            field = value.coerceAtLeast(0.05f)
        }
    private var contentFramePeriodNs: Long = 1_000_000_000L / 60
    private var frameDurationNs: Long = 1_000_000_000L / fps

    private var lastTimeNs = 0L
    private var elapsedNs = 0L
    private var totalDurationNs = 0L
    private var maxCatchUpSteps = 4

    private fun recomputeTiming() {
        contentFramePeriodNs = 1_000_000_000L / contentFps
        frameDurationNs = 1_000_000_000L / fps
        // Length of one pass at contentFps: for example, 30 frames at 30 fps gives 1,000,000,000
        // ns. It is zero when there are no frames.
        totalDurationNs = if (frameRects.isEmpty()) 0L
        else ((frameRects.size.toDouble() / contentFps.toDouble()) * 1_000_000_000.0).toLong()
    }

    fun setAnimationCycleListener(listener: AnimationCycleListener?) {
        animationCycleListener = listener
    }

    fun applySpriteData(data: SpriteData) {
        spriteSheetBitmap = data.bitmap
        frameRects = data.frames
        // With no frames, lastIndex is -1, so the index becomes -1. onDraw returns early for an
        // empty list, so that index is never drawn.
        currentFrameIndex = 0.coerceAtMost(frameRects.lastIndex)
        updateDstRect()
        recomputeTiming()
        invalidate()
    }

    fun startAnimation(onEnd: () -> Unit = {}) {
        if (spriteSheetBitmap == null || frameRects.isEmpty()) return
        recomputeTiming()

        // Stopping first drops any earlier frame callback and its onEnd, which is not invoked.
        stopAnimation()
        running = true
        paused = false
        onEndCallback = onEnd

        lastTimeNs = 0L
        elapsedNs = 0L
        currentFrameIndex = 0

        remainingRepeats = repeatCount

        Choreographer.getInstance().postFrameCallback(this)
    }

    fun stopAnimation() {
        if (!running && !paused) return
        running = false
        paused = false
        Choreographer.getInstance().removeFrameCallback(this)
        onEndCallback = null
    }

    fun pause() {
        if (!running || paused) return
        paused = true
        Choreographer.getInstance().removeFrameCallback(this)
    }

    fun resume() {
        if (!paused || frameRects.isEmpty()) return
        paused = false
        // Clearing lastTimeNs makes the next frame only take a timestamp, so time spent paused is
        // not counted as elapsed.
        lastTimeNs = 0L
        Choreographer.getInstance().postFrameCallback(this)
    }

    fun setMaxCatchUpSteps(steps: Int) {
        maxCatchUpSteps = steps.coerceAtLeast(1)
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!running || paused) return

        // The first frame after a start or resume has no previous time, so it only records one.
        if (lastTimeNs == 0L) {
            lastTimeNs = frameTimeNanos
            Choreographer.getInstance().postFrameCallback(this)
            return
        }

        // Speed scales the real interval: at speed 2, a 16 ms gap advances 32 ms of content time.
        val rawDt = ((frameTimeNanos - lastTimeNs) * speed).toLong()
        lastTimeNs = frameTimeNanos

        elapsedNs += rawDt
        val count = frameRects.size
        if (count == 0) return

        when {
            // -1 loops forever
            repeatCount == -1 -> {
                if (totalDurationNs > 0) {
                    elapsedNs %= totalDurationNs
                }
            }

            // With repeatCount 2, three passes play: remainingRepeats goes 2, 1, 0, then -1 ends
            // playback. The loop also covers a gap longer than one pass.
            repeatCount > 0 -> {
                while (totalDurationNs > 0 && elapsedNs >= totalDurationNs) {
                    elapsedNs -= totalDurationNs
                    remainingRepeats -= 1
                    if (remainingRepeats < 0) {
                        finishNow()
                        return
                    }
                }
            }

            else -> {
                // repeatCount 0, or any negative value other than -1, plays one pass and ends on
                // the last frame.
                if (elapsedNs >= totalDurationNs && totalDurationNs > 0) {
                    elapsedNs = totalDurationNs
                    finishNow()
                    return
                }
            }
        }

        // At 60 content fps a frame lasts 16,666,666 ns, so 50 ms elapsed selects frame 3. The cap
        // keeps the index inside the list.
        val target = (elapsedNs / contentFramePeriodNs).toInt().coerceAtMost(count - 1)
        if (target != currentFrameIndex) {
            currentFrameIndex = target
            invalidate()
        }

        Choreographer.getInstance().postFrameCallback(this)
    }

    /**
     * Leaves the last frame showing. No further callback is posted, since doFrame returns right
     * after calling this.
     */
    private fun finishNow() {
        running = false
        paused = false
        currentFrameIndex = frameRects.lastIndex
        invalidate()
        onEndCallback?.invoke()
        animationCycleListener?.onAnimationCycleEnd(this)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val sheet = spriteSheetBitmap ?: return
        if (frameRects.isEmpty()) return
        val idx = currentFrameIndex.coerceAtMost(frameRects.lastIndex)
        canvas.drawBitmap(sheet, frameRects[idx], dstRect, paint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateDstRect()
    }

    private fun updateDstRect() {
        val left = contentPaddingPx
        val right = width - contentPaddingPx
        dstRect.set(left, 0, right, height)
    }
}
