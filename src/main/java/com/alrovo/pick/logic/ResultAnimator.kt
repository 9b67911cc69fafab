/*
 * Plays a list of result values one at a time on the main thread. start loads the list and posts a
 * repeating runnable that passes each index and value to onStep, waits stepDelayMs between steps,
 * and calls onDone after the last step. stop cancels pending steps but keeps the position, reset
 * also clears the list, and skipToEnd finishes at once, optionally firing the remaining steps.
 */
package com.alrovo.pick.logic

import android.os.Handler
import android.os.Looper

class ResultAnimator(
    private val onStep: (index: Int, value: Int) -> Unit,
    private val onDone: (() -> Unit)? = null,
    private val stepDelayMs: Long = 1500L
) {
    private val handler = Handler(Looper.getMainLooper())
    private var target: IntArray = intArrayOf()
    private var index = 0
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (index >= target.size) {
                running = false
                onDone?.invoke()
                return
            }
            val value = target[index]
            onStep(index, value)
            index++
            handler.postDelayed(this, stepDelayMs)
        }
    }

    fun start(results: List<Int>, startIndex: Int = 0, immediateFirstStep: Boolean = true) {
        stop()
        target = results.toIntArray()
        // The index is clamped, so a startIndex of 7 on five results becomes 5, and the first tick
        // then calls onDone at once.
        index = startIndex.coerceIn(0, target.size)
        running = true
        if (immediateFirstStep) handler.post(tick) else handler.postDelayed(tick, stepDelayMs)
    }

    fun stop() {
        if (!running) return
        handler.removeCallbacks(tick)
        running = false
    }

    fun reset() {
        stop()
        target = intArrayOf()
        index = 0
    }

    fun skipToEnd(fireRemaining: Boolean = false) {
        handler.removeCallbacks(tick)
        if (fireRemaining) {
            while (index < target.size) {
                onStep(index, target[index])
                index++
            }
        } else {
            index = target.size
        }
        running = false
        // onDone fires here even if no animation was running.
        onDone?.invoke()
    }

    val isRunning: Boolean get() = running
    val currentIndex: Int get() = index
    val size: Int get() = target.size
}
