/*
 * Compound view that shows whether a list of numbers holds more even values, more odd values or a
 * tie, and the multiplier that applies. setMultiplier stores both multipliers and shows them as a
 * pair. setResult writes the verdict under a mask and shrinks the mask horizontally to reveal it.
 * It then swaps the pair for the single multiplier that matches the verdict. clear undoes the
 * reveal and shows the stored pair again, so until setMultiplier has run it shows x0/x0.
 */
package com.alrovo.pick.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.alrovo.pick.R

class EvenView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val display: TextView
    private val displayMask: View
    private val multiplier: TextView
    /**
     * Kept so that setResult and clear can reuse the values after the label text has been
     * replaced.
     */
    private var evenMultiplier: Int = 0
    private var drawMultiplier: Int = 0


    init {
        LayoutInflater.from(context).inflate(R.layout.even, this, true)

        display = findViewById(R.id.display)
        displayMask = findViewById(R.id.display_mask)
        multiplier = findViewById(R.id.even_multiplier)
    }

    fun setMultiplier(evenMultiplier: Int, drawMultiplier: Int) {
        val str = "x$evenMultiplier/x$drawMultiplier"

        this.evenMultiplier = evenMultiplier
        this.drawMultiplier = drawMultiplier

        multiplier.text = str
    }

    /**
     * Only changes the label; the stored multipliers are left as they are, so a later clear shows
     * the pair again.
     */
    fun setResultMultiplier(multiplier: Int) {
        val str = "x$multiplier"

        this.multiplier.text = str
    }
    private fun setDisplayText(text: String) {
        display.text = text
    }

    fun setResult(results: List<Int>) {
        val result = getResult(results)

        this.setDisplayText(result)

        displayMask.animate().scaleX(0f).setDuration(500).setStartDelay(200)
            .withEndAction {
                // Any other verdict, which can only be EMPATE, uses the draw multiplier.
                val parImpar = result == "PAR" || result == "IMPAR"
                animateMultiplierChange(multiplier, "x${if (parImpar) evenMultiplier else drawMultiplier}")
            }.start()
    }

    fun animateMultiplierChange(view: TextView, newValue: String) {
        view.animate()
            .scaleX(0f).scaleY(0f)
            .alpha(0f)
            .setDuration(150)
            .withEndAction {
                view.text = newValue
                view.animate()
                    .scaleX(1f).scaleY(1f)
                    .alpha(1f)
                    .setDuration(150)
                    .start()
            }
            .start()
    }

    fun clear() {
        this.setDisplayText("")
        // Cancelling first stops a pending end action from swapping the multiplier text again
        // after the reset.
        this.displayMask.animate().cancel()
        this.multiplier.apply { animate().cancel(); scaleX = 1f; scaleY = 1f; alpha = 1f }
        this.displayMask.scaleX = 1f
        this.setMultiplier(evenMultiplier, drawMultiplier)
    }

    /**
     * Counts by parity. For example, [1, 2, 4] gives two even and one odd, so PAR. An empty list
     * gives 0 and 0, so EMPATE. Negative odd numbers have a remainder of -1, not 0, so they still
     * count as odd.
     */
    private fun getResult(numbers: List<Int>): String {
        var evenCount = 0
        var oddCount = 0

        for (num in numbers) {
            if (num % 2 == 0) evenCount++ else oddCount++
        }
        return when {
            evenCount > oddCount -> "PAR"
            oddCount > evenCount -> "IMPAR"
            else -> "EMPATE"
        }
    }
}
