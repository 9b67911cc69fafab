/*
 * Shows three triple cells, each hidden (transparent, half size, turned -90°) until a result is
 * set and then animated into full view. An empty text means no result, which lets callers fill
 * each cell once per round.
 */
package com.alrovo.pick.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.alrovo.pick.R

class TripleResultView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val triple1: TextView
    private val triple2: TextView
    private val triple3: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.tripleta, this, true)

        triple1 = findViewById(R.id.tripleta_1)
        triple2 = findViewById(R.id.tripleta_2)
        triple3 = findViewById(R.id.tripleta_3)

        // The cells are hidden and emptied at construction, so each one reports no result.
        clear()
    }

    fun setMultiplier(multiplier: Int) {
        findViewById<TextView>(R.id.tripleta_multiplier).text = "x$multiplier"
    }

    private fun clearTextView(tv: TextView) {
        tv.alpha = 0f
        tv.scaleX = .5f
        tv.scaleY = .5f
        tv.rotation = -90f
        // Clearing the text is what makes hasResult false again.
        tv.text = null
    }

    fun setFirstTripleResult(result: String) {
        setResult(triple1, result)
    }

    fun setSecondTripleResult(result: String) {
        setResult(triple2, result)
    }

    fun setThirdTripleResult(result: String) {
        setResult(triple3, result)
    }

    fun clear() {
        clearTextView(triple1)
        clearTextView(triple2)
        clearTextView(triple3)
    }

    private fun setResult(tv: TextView, result: String) {
        // The text appears at once. The cell then grows, turns upright and fades in over 400 ms
        // after a 200 ms delay.
        tv.text = result
        tv.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .rotation(0f)
            .setDuration(400)
            .setStartDelay(200)
            .start()
    }

    fun firstTripleHasResult() = hasResult(triple1)
    fun secondTripleHasResult() = hasResult(triple2)
    fun thirdTripleHasResult() = hasResult(triple3)
    fun hasResult(textView: TextView) = textView.text.isNotEmpty()
}
