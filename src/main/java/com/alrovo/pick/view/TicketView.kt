/*
 * Renders one ticket. Construction inflates the layout, picks a background from the configured
 * logo and maps the four pick rows onto ranges of a global result index. applyResult is called
 * once per drawn result: it stores the result, routes it to the pick row that owns that index,
 * then refreshes the triple cells and the even view from the whole list. clear empties the
 * results, pick rows, triple cells and even view, but leaves the id, multipliers and history as
 * they are.
 */
package com.alrovo.pick.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.alrovo.pick.R
import com.alrovo.pick.logic.Configuration
import com.alrovo.pick.model.HistoryItem
import com.alrovo.pick.model.Jackpot
import com.alrovo.pick.model.JackpotType
import com.alrovo.pick.model.Logo
import com.alrovo.pick.model.Multipliers
import com.alrovo.pick.model.TicketData

class TicketView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private lateinit var mask: View

    private lateinit var pick1: PickRowView
    private lateinit var pick2: PickRowView
    private lateinit var pick3: PickRowView
    private lateinit var pick4: PickRowView
    private lateinit var tripleResult: TripleResultView
    private lateinit var evenView: EvenView
    private lateinit var ticketQr: QRCodeView
    private lateinit var jackpotsView: JackpotsView

    private lateinit var extra1Multiplier: TextView
    private lateinit var extra2Multiplier: TextView
    private lateinit var extra3Multiplier: TextView

    private lateinit var historyView1: HistoryView
    private lateinit var historyView2: HistoryView
    private lateinit var historyView3: HistoryView

    private lateinit var ticketId1: TextView
    private lateinit var ticketId2: TextView

    /**
     * Holds every result by its global index, and positions skipped by applyResult hold 0. It is
     * the source for row backfill, the triple pairs and the even view.
     */
    private val results = ArrayList<Int>(10)
    /**
     * Lists the pick rows in order with their inclusive index ranges. A row whose ringCount is
     * zero or less gets no entry.
     */
    private lateinit var slots: List<PickSlot>

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.ticket, this, true)

        // Must follow the inflate, because it looks up ticket_layout inside the inflated layout.
        // The logo is read only here, so a later configuration change does not affect an existing
        // view.
        setTicketBackground()

        mask = findViewById(R.id.ticket_mask)

        pick1 = findViewById(R.id.pick_1)
        pick2 = findViewById(R.id.pick_2)
        pick3 = findViewById(R.id.pick_3)
        pick4 = findViewById(R.id.pick_4)
        tripleResult = findViewById(R.id.tripleta)
        evenView = findViewById(R.id.even)
        ticketQr = findViewById(R.id.ticket_qr)
        jackpotsView = findViewById(R.id.jackpots)

        extra1Multiplier = findViewById(R.id.extra1_multiplier)
        extra2Multiplier = findViewById(R.id.extra2_multiplier)
        extra3Multiplier = findViewById(R.id.extra3_multiplier)

        historyView1 = findViewById(R.id.history_view_1)
        historyView2 = findViewById(R.id.history_view_2)
        historyView3 = findViewById(R.id.history_view_3)

        ticketId1 = findViewById(R.id.ticket_id_1)
        ticketId2 = findViewById(R.id.ticket_id_2)

        ticketQr.setContent("000000")

        buildSlots()
    }

    fun setJackpots(jackpots: List<Jackpot>, durationMs: Long) {
        jackpotsView.setJackpots(jackpots, durationMs)
    }

    fun updateJackpot(type: JackpotType, jackpot: Jackpot, durationMs: Long) {
        jackpotsView.updateJackpot(type, jackpot, durationMs)
    }

    fun setData(data: TicketData) {
        setTicketTir(data.tir)
        applyMultipliers(data.multipliers)
        applyHistory(data.history)
    }

    fun applyMultipliers(multipliers: Multipliers) {
        extra1Multiplier.text = "x${multipliers.extra1}"
        extra2Multiplier.text = "x${multipliers.extra2}"
        extra3Multiplier.text = "x${multipliers.extra3}"

        pick1.setMultiplier(multipliers.pick1)
        pick2.setMultiplier(multipliers.pick2)
        pick3.setMultiplier(multipliers.pick3)
        pick4.setMultiplier(multipliers.pick4)

        tripleResult.setMultiplier(multipliers.triple)
        evenView.setMultiplier(multipliers.even, multipliers.draw)
    }

    fun applyHistory(history: List<HistoryItem>) {
        // Only the first three entries are used. With fewer entries, the remaining history views
        // keep whatever they showed before.
        history.take(3)
            .forEachIndexed { i, h ->
                when (i) {
                    0 -> {
                        historyView1.setTir(h.tir)
                        historyView1.setResults(h.results)
                    }
                    1 -> {
                        historyView2.setTir(h.tir)
                        historyView2.setResults(h.results)
                    }
                    2 -> {
                        historyView3.setTir(h.tir)
                        historyView3.setResults(h.results)
                    }
                }
            }
    }

    fun animateMask() {
        // The mask is made fully opaque first, so the fade always starts from 1. It then fades out
        // over 800 ms after a 1200 ms delay.
        mask.alpha = 1f
        mask.animate()
            .alpha(0f)
            .setDuration(800)
            .setStartDelay(1200)
            .start()
    }

    fun setTicketTir(id: String) {
        ticketId1.text = "#$id"
        ticketId2.text = "#$id"
        ticketQr.setContent(id)
    }

    // Range of global result indices [start, end] shown by one pick row
    private data class PickSlot(val view: PickRowView, val start: Int, val end: Int) {
        /**
         * Both ends are inclusive, so a slot with start 2 and end 4 covers indices 2, 3 and 4.
         */
        fun containsIndex(i: Int): Boolean = i in start..end
    }

    private fun buildSlots() {
        // Ranges are laid end to end: ringCounts 2, 3, 4 and 1 give [0,1], [2,4], [5,8] and [9,9].
        // A row of size 0 leaves the cursor unchanged and is dropped.
        var cursor = 0
        slots = listOf(pick1, pick2, pick3, pick4)
            .map { v ->
                val size = v.ringCount.coerceAtLeast(0)
                val start = cursor
                val end = (cursor + size - 1).coerceAtLeast(start - 1)
                cursor += size
                if (size > 0) PickSlot(v, start, end) else null
            }
            .filterNotNull()
    }

    fun applyResult(index: Int, value: Int) {
        // The value is appended when index is the next position and overwritten when the position
        // already exists. Otherwise the list is padded with 0 up to the index: with 2 results
        // stored and index 5, zeros go to 2..4 and the value to 5.
        if (index == results.size)
            results.add(value)
        else if (index < results.size) {
            results[index] = value
        } else {
            while (results.size < index) {
                results.add(0)
            }

            results.add(value)
        }

        // When no slot covers the index, slots are rebuilt from the current ringCounts and
        // searched again. If still none matches, no row changes, but the triple cells and even
        // view are still refreshed.
        val slot = slots.firstOrNull { it.containsIndex(index) } ?: run {
            buildSlots()
            slots.firstOrNull { it.containsIndex(index) }
        }

        if (slot != null) {
            val local = index - slot.start

            if (local in 0..(slot.end - slot.start)) {
                val filled = slot.view.filledCount()

                // The position within the row is compared with how many values the row already
                // holds. The value is added at the end, overwrites an earlier value, or follows a
                // backfill of the gap from results.
                if (local == filled) {
                    slot.view.addResult(value)
                } else if (local < filled) {
                    slot.view.setValueAt(local, value, false)
                } else {
                    // Example: slot start 5, a row holding 1 value and index 8 give local 3. So
                    // results[6] and results[7] are added before the value, and padded positions
                    // add 0.
                    for (i in filled until local) {
                        slot.view.addResult(results[slot.start + i])
                    }

                    slot.view.addResult(value)
                }
            }
        }

        applyTripleInternal()
        applyEvenInternal()
    }

    fun getProgressView() = findViewById<View>(R.id.progress_fill)

    fun getTimeText() = findViewById<TextView>(R.id.timer_text)

    fun clear() {
        // Only rows that have a slot are reset. results is emptied, so the next round starts again
        // at index 0.
        slots.forEach { slot ->
            slot.view.resetResults()
        }

        results.clear()
        tripleResult.clear()
        evenView.clear()
    }

    private fun applyTripleInternal() {
        val roundResults = results.size

        // Each triple is two consecutive results joined as text, from indices 4-5, 6-7 and 8-9;
        // results 3 and 7 give "37". A cell already showing text is not replaced until clear().
        if (roundResults >= 6 && !tripleResult.firstTripleHasResult())
            tripleResult.setFirstTripleResult("${results[4]}${results[5]}")

        if (roundResults >= 8 && !tripleResult.secondTripleHasResult())
            tripleResult.setSecondTripleResult("${results[6]}${results[7]}")

        if (roundResults >= 10 && !tripleResult.thirdTripleHasResult())
            tripleResult.setThirdTripleResult("${results[8]}${results[9]}")
    }

    private fun setTicketBackground() {
        val layout = findViewById<FrameLayout>(R.id.ticket_layout)
        layout.setBackgroundResource(getBackground(Configuration.options.logo))
    }

    private fun getBackground(logo: Logo) = when (logo) {
        Logo.NONE -> R.drawable.logo_none_ticket
        Logo.TRY_LOTTO -> R.drawable.trylotto_ticket
        Logo.FICHA_DORADA -> R.drawable.alrovo_ticket
    }

    private fun applyEvenInternal() {
        // Once 10 results exist, the whole list is passed on every call, including calls that
        // overwrite a result.
        if (results.size >= 10) {
            evenView.setResult(results)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }
}
