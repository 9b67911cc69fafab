/*
 * Shows a row of number balls with a multiplier label. setPickType builds one slot per pick, each
 * a FrameLayout holding a TextView ball parked in a hidden pose (transparent, half size, turned
 * -90 degrees). addResult fills slots in call order and animates each ball into view. setValueAt
 * writes one slot directly, and resetResults returns every ball to the hidden pose and empties the
 * result list. The inflated layout must supply ringContainer and multiplierText.
 */
package com.alrovo.pick.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.alrovo.pick.R

class PickRowView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Results in the order they were added. Its size picks the next slot to fill and is what
     * filledCount reports.
     */
    private var results: MutableList<Int> = mutableListOf()

    private val ringContainer: LinearLayout
    private val multiplierText: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.pick_row, this, true)

        ringContainer = findViewById(R.id.ringContainer)
        multiplierText = findViewById(R.id.multiplierText)

        // Slots come from the pickType attribute only when the view is inflated from XML,
        // defaulting to one. A view built in code has no slots until setPickType is called.
        attrs?.let {
            val ta = context.obtainStyledAttributes(it, R.styleable.PickRow, 0, 0)
            val pickType = ta.getInt(R.styleable.PickRow_pickType, 1)
            setPickType(pickType)
            ta.recycle()
        }
    }

    fun setPickType(type: Int) {
        // Clearing first means a second call replaces the balls rather than appending more.
        ringContainer.removeAllViews()

        for (i in 0 until type) {
            val wrap = FrameLayout(context)
            val ballSizePx = 53
            val lp = LayoutParams(ballSizePx, ballSizePx)
            wrap.setPadding(2, 1, 2, 2)
            if (i > 0) lp.marginStart = 15
            wrap.layoutParams = lp
            ringContainer.addView(wrap)

            val ball = TextView(context)
            ball.layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            ).apply { gravity = Gravity.CENTER }
            ball.gravity = Gravity.CENTER
            ball.textSize = 20f
            ball.typeface = ResourcesCompat.getFont(ball.context, R.font.montserrat_semibold)
            // This pose is where the show animation starts from; resetResults restores the same
            // values.
            ball.alpha = 0f
            ball.scaleX = 0.5f
            ball.scaleY = 0.5f
            ball.rotation = -90f
            ball.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
            ball.setTextColor(resources.getColor(R.color.black, null))
            ball.setBackgroundResource(R.drawable.ball)
            wrap.addView(ball)
        }

        multiplierText.text = "x1"
    }

    fun setMultiplier(multiplier: Int) {
        multiplierText.text = "x$multiplier"
    }

    fun addResult(result: Int, animate: Boolean = true) {
        results.add(result)
        // The new result's position picks the slot, so the third call fills slot 2. Past the last
        // slot, getChildAt gives null and no ball changes, though the result is still counted.
        val index = results.size - 1
        val wrap = ringContainer.getChildAt(index) as? FrameLayout
        val ball = wrap?.getChildAt(0) as? TextView
        if (ball != null) {
            ball.text = result.toString()

            if (animate) {
                ball.alpha = 0f
                ball.scaleX = 0.5f
                ball.scaleY = 0.5f
                ball.rotation = -90f
                ball.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .rotation(0f)
                    .setDuration(400)
                    .setStartDelay(200)
                    .start()
            } else {
                ball.alpha = 1f
                ball.scaleX = 1f
                ball.scaleY = 1f
                ball.rotation = 0f
            }
        }
    }

    fun resetResults() {
        for (i in 0 until ringContainer.childCount) {
            val wrap = ringContainer.getChildAt(i) as? FrameLayout ?: continue
            val ball = (wrap.getChildAt(0) as TextView)
            ball.text = null
            ball.alpha = 0f
            ball.scaleX = 0.5f
            ball.scaleY = 0.5f
            ball.rotation = -90f
        }
        // A fresh list makes filledCount 0 and sends the next addResult back to slot 0.
        results = mutableListOf()
    }

    /**
     * Writes a slot without touching results, so filledCount is unchanged, and an out-of-range
     * index does nothing. Without animate only the text changes, so a ball still in the hidden
     * pose stays invisible.
     */
    fun setValueAt(index: Int, value: Int, animate: Boolean = false) {
        if (index < 0 || index >= ringContainer.childCount) return
        val wrap = ringContainer.getChildAt(index) as? FrameLayout ?: return
        val ball = (wrap.getChildAt(0) as? TextView) ?: return
        ball.text = value.toString()

        if (animate) {
            ball.alpha = 0f
            ball.scaleX = 0.5f
            ball.scaleY = 0.5f
            ball.rotation = -90f
            ball.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .rotation(0f)
                .setDuration(400)
                .setStartDelay(1200)
                .start()
        }
    }

    val ringCount: Int
        get() {
            return ringContainer.childCount
        }

    fun filledCount(): Int {
        return results.size
    }
}
