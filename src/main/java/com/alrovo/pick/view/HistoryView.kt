/*
 * Shows a draw of ten numbers split into cells of 1, 2, 3 and 4 values. A further cell holds three
 * two-digit pairs built from positions 4 to 9, and a separate label shows the tir text. setResults
 * rebuilds every cell through addToCell, so calling it again replaces the numbers rather than
 * appending them. It needs at least ten values; with fewer, subList or getTriple throws
 * IndexOutOfBoundsException.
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
import androidx.annotation.IdRes
import androidx.core.content.res.ResourcesCompat
import com.alrovo.pick.R

class HistoryView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private var results: List<String> = emptyList()
    private var tir = "#000000"

    init {
        LayoutInflater.from(context).inflate(R.layout.history_view, this, true)
    }

    fun setResults(results: List<Int>) {
        val mapped = results.map { it.toString() }
        this.results = mapped

        addToCell(R.id.history_pick1, mapped.subList(0, 1))
        addToCell(R.id.history_pick2, mapped.subList(1, 3))
        addToCell(R.id.history_pick3, mapped.subList(3, 6))
        addToCell(R.id.history_pick4, mapped.subList(6, 10))

        addToCell(R.id.history_triple, getTriple(mapped))
    }

    // Joins adjacent values into strings. For example, the values "0" to "9" give ["45", "67",
    // "89"].
    fun getTriple(results: List<String>): List<String> {
        return listOf(
            "${results[4]}${results[5]}",
            "${results[6]}${results[7]}",
            "${results[8]}${results[9]}"
        )
    }

    fun setTir(tir: String) {
        this.tir = tir

        val textView: TextView = findViewById(R.id.history_tir)

        // A '#' is always prefixed, so a value that already starts with '#' shows two.
        textView.text = "#${tir}"
    }

    fun addToCell(@IdRes id: Int, values: List<String>) {
        val linearLayout = findViewById<LinearLayout>(id)
        // Clearing first lets repeated calls replace the cell's contents instead of stacking new
        // views.
        linearLayout.removeAllViews()

        values.forEachIndexed { index, value ->
            TextView(context).apply {
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    if (index > 0) {
                        // The margin is a raw pixel count. Every value after the first gets 3 px
                        // if it has more than one character and 8 px otherwise.
                        marginStart = if (value.length > 1) 3 else 8
                    }
                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f)
                typeface = ResourcesCompat.getFont(
                    this.context,
                    R.font.montserrat_semibold
                )
                setTextColor(resources.getColor(R.color.black, null))
                linearLayout.addView(this)

                text = value
            }
        }
    }
}
