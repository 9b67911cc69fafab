/*
 * Card that shows one jackpot's title, background and amount, and counts the amount up when a new
 * value arrives. Amounts are tracked as a Long in minor units (value × 10^precision) in
 * currentMinor. The count therefore steps through whole units of the last shown digit, and the
 * label redraws only when that integer changes. setData animates only for updates after the first,
 * and only when the new amount is not lower; otherwise it jumps to the target. A running count is
 * cancelled by detach, cancelAnimation or a newer setData.
 */
package com.alrovo.pick.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import com.alrovo.pick.R
import com.alrovo.pick.logic.MoneyFormatter
import com.alrovo.pick.model.Jackpot
import com.alrovo.pick.model.JackpotType
import kotlin.math.pow
import kotlin.math.roundToLong

class JackpotView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val container: LinearLayout
    private val valueView: TextView
    private val titleView: TextView

    private var data: Jackpot? = null

    private var animator: ValueAnimator? = null
    /**
     * Last rendered amount in minor units. A new animation starts from here, so an update that
     * arrives mid-count continues from the value on screen.
     */
    private var currentMinor: Long = 0

    private val animHandler = Handler(Looper.getMainLooper())
    private var stepRunnable: Runnable? = null

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.jackpot_view, this, true)

        container = findViewById(R.id.jackpot_container)
        valueView = findViewById(R.id.jackpot_value)
        titleView = findViewById(R.id.jackpot_title)
    }

    fun setData(
        data: Jackpot,
        durationMs: Long = 120_000L,
        animate: Boolean = true
    ) {
        val oldData = this.data
        this.data = data

        titleView.text = getTitle(data.type)
        container.setBackgroundResource(getBackground(data.type))

        // Clamped to 0–6 digits. For example, precision 2 and value 1234.567 give denom 100 and
        // toM 123457, which is shown as 1234.57.
        val p = data.precision.coerceIn(0, 6)
        val denom = 10.0.pow(p)

        val toM = (data.value * denom).roundToLong()
        val currency = data.currencySymbol

        // The first call (oldData null) never animates. A lower amount, or animate = false, jumps
        // straight to the target.
        if (animate && currentMinor <= toM && oldData != null) {
            animateMinor(
                fromM = currentMinor,
                toM = toM,
                precision = p,
                currency = currency,
                totalMs = durationMs
            )
        } else {
            // Cancelling also runs onAnimationEnd, which snaps to the old target. That is why
            // currentMinor is overwritten only afterwards.
            animator?.cancel()
            currentMinor = toM
            valueView.text = MoneyFormatter.format(data.value, p, currency)
        }
    }

    private fun animateMinor(
        fromM: Long,
        toM: Long,
        precision: Int,
        currency: String,
        totalMs: Long
    ) {
        animator?.cancel()
        stepRunnable?.let { animHandler.removeCallbacks(it) }
        stepRunnable = null

        val denom = 10.0.pow(precision)

        // The cancel above can set currentMinor to the previous target, so it is reset to fromM,
        // which the caller read before cancelling.
        currentMinor = fromM
        render(denom, precision, currency, fromM)

        // Equal amounts or a zero or negative duration render the target with no animator.
        if (fromM == toM || totalMs <= 0L) {
            currentMinor = toM
            render(denom, precision, currency, toM)
            return
        }

        val diff = toM - fromM

        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = totalMs
            interpolator = LinearInterpolator()
            addUpdateListener {
                val t = it.animatedFraction
                // Linear interpolation in minor units. For example, from 100000 to 100600 at t =
                // 0.5 gives 100300, shown as 1003.00 with precision 2.
                val next = (fromM + diff * t.toDouble()).roundToLong()
                if (next != currentMinor) {
                    currentMinor = next
                    render(denom, precision, currency, next)
                }
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}

                // ValueAnimator also calls this after a cancel, so a cancelled count still ends on
                // its own target.
                override fun onAnimationEnd(animation: Animator) {
                    currentMinor = toM
                    render(denom, precision, currency, toM)
                }
            })

            start()
        }
    }

    private fun render(denom: Double, precision: Int, currency: String, minor: Long) {
        // Converts back to major units. For example, 123457 / 100.0 = 1234.57.
        val v = minor / denom
        valueView.text = MoneyFormatter.format(v, precision, currency)
    }

    fun cancelAnimation() {
        animator?.cancel()
        animator = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelAnimation()
    }

    /**
     * Each JackpotType has its own background; the when covers every type, so adding a type
     * requires a branch here and in getTitle.
     */
    private fun getBackground(type: JackpotType) = when (type) {
        JackpotType.SUPER -> R.drawable.jackpot_super
        JackpotType.MEGA -> R.drawable.jackpot_mega
        JackpotType.BIG -> R.drawable.jackpot_big
    }

    private fun getTitle(type: JackpotType) = when (type) {
        JackpotType.SUPER -> context.getString(R.string.jackpot_super)
        JackpotType.MEGA -> context.getString(R.string.jackpot_mega)
        JackpotType.BIG -> context.getString(R.string.jackpot_big)
    }
}
