/*
 * Drives the ticket views through Robolectric. TicketView spreads ten indexed results over Pick
 * rows and tripleta pairs, EvenView names the parity majority and then reveals a multiplier, and
 * JackpotView counts up to higher amounts. Helpers read ball texts and step the main looper in 16
 * ms frames.
 */
package com.alrovo.pick.view

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alrovo.pick.R
import com.alrovo.pick.logic.MoneyFormatter
import com.alrovo.pick.model.Jackpot
import com.alrovo.pick.model.JackpotType
import java.time.Duration
import java.util.Locale
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class TicketRulesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Rounds down to whole 16 ms frames, so idle(500) runs 31 frames, which is 496 ms.
     */
    private fun idle(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    private fun View.txt(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Each ball is a group in ringContainer whose first child holds the number.
     */
    private fun rows(t: TicketView) = listOf(R.id.pick_1, R.id.pick_2, R.id.pick_3, R.id.pick_4).map { id ->
        val rc = t.findViewById<View>(id).findViewById<ViewGroup>(R.id.ringContainer)
        List(rc.childCount) { ((rc.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString() }
    }
    private fun triples(t: TicketView) = listOf(R.id.tripleta_1, R.id.tripleta_2, R.id.tripleta_3).map { t.txt(it) }
    private fun applyAll(t: TicketView, vs: List<Int>) = vs.forEachIndexed { i, v -> t.applyResult(i, v) }

    // Paused: each idleFor runs one frame, so animations advance with the clock.
    @Before
    fun frameByFrame() = ShadowChoreographer.setPaused(true)

    @Test
    fun inOrderResultsFillRowsBallByBallAndTriplesInPairs() {
        val t = TicketView(ctx)
        val vs = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 0)
        assertEquals(listOf(1, 2, 3, 4), rows(t).map { it.size })
        vs.indices.forEach { k ->
            t.applyResult(k, vs[k])
            val shown = vs.take(k + 1).map { "$it" } + List(9 - k) { "" }
            // Index 0 goes to Pick1, indices 1-2 to Pick2, 3-5 to Pick3 and 6-9 to Pick4; unset
            // balls stay empty.
            assertEquals(listOf(shown.take(1), shown.subList(1, 3), shown.subList(3, 6), shown.subList(6, 10)), rows(t))
            // A tripleta fills only when both of its pair are in: "56" from k = 5, "78" from 7,
            // "90" from 9.
            assertEquals(listOf(5 to "56", 7 to "78", 9 to "90").map { (n, s) -> if (k >= n) s else "" }, triples(t))
        }
    }

    @Test
    fun outOfOrderPadsAndOverwriteReplacesBall() {
        val t = TicketView(ctx)
        t.applyResult(0, 7)
        t.applyResult(3, 4)
        assertEquals(listOf(listOf("7"), listOf("", ""), listOf("4", "", "")), rows(t).take(3))
        t.applyResult(1, 5)
        t.applyResult(2, 6)
        assertEquals(listOf(listOf("7"), listOf("5", "6"), listOf("4", "", "")), rows(t).take(3))
        t.applyResult(5, 9)
        // A gap within the row being written shows 0, unlike gaps in earlier rows; index 4 then
        // overwrites it.
        assertEquals(listOf("4", "0", "9"), rows(t)[2])
        t.applyResult(4, 8)
        assertEquals(listOf("4", "8", "9"), rows(t)[2])
    }

    @Test
    fun triplesSetOnceAndClearEmptiesEverything() {
        val t = TicketView(ctx)
        applyAll(t, listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 0))
        // Rewriting indices 4, 7 and 9 changes the balls but not the tripletas. The display reads
        // IMPAR, matching six odd to four even after the rewrites.
        listOf(4 to 3, 7 to 1, 9 to 2).forEach { (i, v) -> t.applyResult(i, v) }
        assertEquals(listOf("4", "3", "6"), rows(t)[2])
        assertEquals(listOf("56", "78", "90"), triples(t))
        assertEquals("IMPAR", t.txt(R.id.display))
        // clear empties the balls, tripletas and display, and the view takes a fresh round after
        // it.
        t.clear()
        assertTrue(rows(t).flatten().all { it.isEmpty() })
        assertEquals(listOf("", "", ""), triples(t))
        assertEquals("", t.txt(R.id.display))
        applyAll(t, listOf(2, 2, 2, 2, 1, 3, 5, 7, 4, 6))
        assertEquals(listOf("2"), rows(t)[0])
        assertEquals(listOf("13", "57", "46"), triples(t))
        assertEquals("PAR", t.txt(R.id.display))
    }

    @Test
    fun evenNamesTheMajorityThenRevealsOneMultiplier() {
        // Six even numbers give PAR and six odd give IMPAR, both revealing the first multiplier;
        // five of each gives EMPATE and the second.
        listOf(listOf(2, 4, 6, 8, 10, 12, 1, 3, 5, 7) to "PAR|x3", listOf(1, 3, 5, 7, 9, 11, 2, 4, 6, 8) to "IMPAR|x3",
            listOf(1, 3, 5, 7, 9, 2, 4, 6, 8, 0) to "EMPATE|x7").forEach { (nums, want) ->
            val e = EvenView(ctx)
            e.setMultiplier(3, 7)
            e.setResult(nums)
            assertEquals(want.substringBefore('|'), e.txt(R.id.display))
            assertEquals("x3/x7", e.txt(R.id.even_multiplier))
            // Before the reveal both multipliers show as x3/x7. After 2000 ms one remains and
            // display_mask is scaled to 0; clear restores both.
            idle(2000)
            assertEquals(want, e.txt(R.id.display) + "|" + e.txt(R.id.even_multiplier))
            assertEquals(0f, e.findViewById<View>(R.id.display_mask).scaleX)
            e.clear()
            assertEquals(listOf("", "x3/x7"), listOf(e.txt(R.id.display), e.txt(R.id.even_multiplier)))
            assertEquals(1f, e.findViewById<View>(R.id.display_mask).scaleX)
        }
    }

    @Test
    fun jackpotCountsUpOnlyOnARise() {
        val v = JackpotView(ctx)
        fun set(x: Double, anim: Boolean = true) = v.setData(Jackpot(JackpotType.SUPER, x, "USD", "$", precision = 2), 1000, anim)
        fun shown() = v.txt(R.id.jackpot_value)
        fun fmt(x: Double) = MoneyFormatter.format(x, 2, "$")
        set(100.0)
        assertEquals(fmt(100.0), shown())
        assertEquals("SUPER", v.txt(R.id.jackpot_title))
        set(200.0)
        // Halfway through a 1000 ms rise from 100 to 200, the digits, read with two decimals, must
        // fall between 140.00 and 160.00.
        idle(500)
        val mid = shown().filter { it.isDigit() }.toLong()
        assertTrue(shown(), mid in 14000..16000)
        idle(600)
        assertEquals(fmt(200.0), shown())
        set(150.0)
        // A fall, or any change with animation off, shows the new amount at once and stays.
        assertEquals(fmt(150.0), shown())
        set(300.0, false)
        assertEquals(fmt(300.0), shown())
        idle(1500)
        assertEquals(fmt(300.0), shown())
    }

    @Test
    fun moneyUsesPrecisionAndSymbol() {
        assertEquals("$1,234.50", MoneyFormatter.format(1234.5, 2, "$", Locale.US))
        // Precision 0 rounds 1234.4 to 1,234, with grouping from Locale.US.
        assertEquals("€1,234", MoneyFormatter.format(1234.4, 0, "€", Locale.US))
    }
}
