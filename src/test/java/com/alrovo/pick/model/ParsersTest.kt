/*
 * Checks how TicketParser and JackpotsParser turn backend JSON into model objects: defaults for
 * missing keys, lenient history entries, coef keys mapped to multiplier fields, and the jackpot
 * list's order, nulls and choice of value.
 */
package com.alrovo.pick.model

import com.alrovo.pick.logic.JackpotsParser.parseJackpots
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParsersTest {
    /**
     * Lists the multipliers in the same order as the coef keys in the next test, so position i
     * matches key i.
     */
    private fun mults(t: TicketData) = with(t.multipliers) {
        listOf(pick1, pick2, pick3, pick4, triple, even, draw, extra1, extra2, extra3)
    }

    @Test
    fun ticketDefaultsAndLenientHistory() {
        // Of the five history entries only the two objects become history, even the empty one. In
        // "12-05-x" the non-numeric part is skipped.
        val t = TicketParser.parse(JSONObject("""{"last_events":[{"public_id":"A1","event_result":"12-05-x"},5,"s",null,{}]}"""))
        assertEquals("", t.tir)
        assertEquals(List(10) { 0 }, mults(t))
        assertEquals(listOf("A1", ""), t.history.map { it.tir })
        assertEquals(listOf(listOf(12, 5), emptyList()), t.history.map { it.results })
    }

    @Test
    fun ticketCoefKeysMapToTheirMultipliers() {
        val keys = listOf("pick1", "pick2", "pick3", "pick4", "tripleta", "pick_even", "pick_draw", "pick-1st", "pick-2nd", "pick-3rd")
        val coefs = JSONObject().apply { keys.forEachIndexed { i, k -> put(k, JSONObject().put("multiplier", i + 1)) } }
        val root = JSONObject().put("next_tir", "T9").put("additional_data", JSONObject().put("coefs", coefs))
        val t = TicketParser.parse(root)
        assertEquals("T9", t.tir)
        assertEquals((1..10).toList(), mults(t))
    }

    @Test
    fun jackpotsValueReceiptPrecisionAndOrder() {
        val root = JSONObject("""{"jackpots":{
            "MEGA":{"current_accumulation":30.5,"jackpot_sum":99.0,"receipt":null,"precision":-2,"currency":"USD","currency_symbol":"$"},
            "BIG":{"current_accumulation":10.0,"receipt":7,"precision":2}}}""")
        val d = parseJackpots(root)
        // BIG comes first even though MEGA comes first in the JSON.
        assertEquals(listOf(JackpotType.BIG, JackpotType.MEGA), d.map { it.type })
        assertEquals(listOf(10.0, 30.5), d.map { it.value })
        assertEquals(listOf(null, 99.0), d.map { it.jackpotSum })
        assertEquals(listOf(7, null), d.map { it.receipt })
        // A precision of -2 comes out as 0, and missing currency fields come out as empty strings.
        assertEquals(listOf(2, 0), d.map { it.precision })
        assertEquals(listOf("", "USD", "", "$"), d.map { it.currency } + d.map { it.currencySymbol })
        // With false, a present jackpot_sum (99.0) replaces the accumulation. BIG has no sum and
        // keeps 10.0.
        assertEquals(listOf(10.0, 99.0), parseJackpots(root, false).map { it.value })
        // A null jackpot_sum falls back to the accumulation.
        val s = parseJackpots(JSONObject("""{"jackpots":{"SUPER":{"current_accumulation":1.5,"jackpot_sum":null}}}"""), false).single()
        assertEquals(JackpotType.SUPER to 1.5, s.type to s.value)
        assertNull(s.receipt)
        assertTrue(parseJackpots(JSONObject("{}")).isEmpty())
    }
}
