/*
 * Shows up to three jackpot entries side by side: one JackpotView each for BIG, SUPER and MEGA, in
 * that order, with a divider between neighbours. setJackpots replaces the whole set. It hides any
 * type absent from the list, then picks which dividers to show from the resulting visibility.
 * updateJackpot changes one type and leaves the dividers as they are. Every child starts hidden,
 * so nothing shows until jackpot data arrives.
 */
package com.alrovo.pick.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.alrovo.pick.model.Jackpot
import com.alrovo.pick.model.JackpotType
import java.util.EnumMap

class JackpotsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val bigView: JackpotView = JackpotView(context)
    private val superView: JackpotView = JackpotView(context)
    private val megaView: JackpotView = JackpotView(context)

    private val divider1: View = makeDivider()
    private val divider2: View = makeDivider()

    private val lastByType = EnumMap<JackpotType, Jackpot>(JackpotType::class.java)

    init {
        orientation = HORIZONTAL

        addView(bigView)
        addView(divider1)
        addView(superView)
        addView(divider2)
        addView(megaView)

        bigView.visibility = GONE
        megaView.visibility = GONE
        superView.visibility = GONE
        divider1.visibility = GONE
        divider2.visibility = GONE
    }

    fun setJackpots(values: List<Jackpot>, durationMs: Long) {
        // associateBy keeps the last jackpot when several share a type. A type missing from the
        // list maps to null, which hides its view.
        val byType = values.associateBy { it.type }

        updateItem(JackpotType.BIG, bigView, byType[JackpotType.BIG], durationMs)
        updateItem(JackpotType.SUPER, superView, byType[JackpotType.SUPER], durationMs)
        updateItem(JackpotType.MEGA, megaView, byType[JackpotType.MEGA], durationMs)

        val bigVisible = bigView.isVisible
        val superVisible = superView.isVisible
        val megaVisible = megaView.isVisible

        // divider1 sits between BIG and SUPER, so it shows when BIG is visible and any later view
        // is too. With BIG and MEGA visible but SUPER hidden, divider1 alone separates them and
        // divider2 stays hidden.
        divider1.visibility = if (bigVisible && (superVisible || megaVisible)) VISIBLE else GONE
        divider2.visibility = if (superVisible && megaVisible) VISIBLE else GONE
    }

    fun updateJackpot(type: JackpotType, jackpot: Jackpot, durationMs: Long) {
        val view = when (type) {
            JackpotType.BIG -> bigView
            JackpotType.SUPER -> superView
            JackpotType.MEGA -> megaView
        }
        updateItem(type, view, jackpot, durationMs)
    }

    /**
     * A null jackpot hides the view. Otherwise the view is made visible and given the data and the
     * animation duration.
     */
    private fun updateItem(
        type: JackpotType,
        view: JackpotView,
        jackpot: Jackpot?,
        durationMs: Long
    ) {
        if (jackpot == null) {
            view.visibility = GONE
            lastByType.remove(type)
            return
        }

        view.visibility = VISIBLE

        view.setData(
            data = jackpot,
            durationMs = durationMs
        )

        lastByType[type] = jackpot
    }

    private val View.isVisible: Boolean
        get() = visibility == VISIBLE

    private fun makeDivider(): View {
        val v = View(context)
        // Sizes are raw pixels, not dp: a 2px line spanning the full height, with 24px on each
        // side.
        val lp = LayoutParams(2, LayoutParams.MATCH_PARENT).apply {
            marginStart = 24
            marginEnd = 24
        }
        v.layoutParams = lp
        v.setBackgroundColor(0xFFFFFFFF.toInt())
        v.visibility = GONE
        return v
    }
}
