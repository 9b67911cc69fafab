/*
 * Turns one JSON response into TicketData in a single pass: reads next_tir, builds Multipliers
 * from the coefs object under additional_data, and collects last_events into HistoryItem entries.
 * Absent sections do not stop parsing; they yield an empty string, zero multipliers or an empty
 * history.
 */
package com.alrovo.pick.model

import org.json.JSONObject

object TicketParser {
    
    fun parse(root: JSONObject): TicketData {
        // optString returns an empty string when next_tir is absent.
        val tir = root.optString("next_tir")
        
        val additional = root.optJSONObject("additional_data")
        // A missing additional_data or coefs falls back to an empty object, so every parseCoef
        // call below returns 0.
        val coefs = additional?.optJSONObject("coefs") ?: JSONObject()
        
        val multipliers = Multipliers(
            pick1 = parseCoef(coefs, "pick1"),
            pick2 = parseCoef(coefs, "pick2"),
            pick3 = parseCoef(coefs, "pick3"),
            pick4 = parseCoef(coefs, "pick4"),
            triple = parseCoef(coefs, "tripleta"),
            even = parseCoef(coefs, "pick_even"),
            draw = parseCoef(coefs, "pick_draw"),
            extra1 = parseCoef(coefs, "pick-1st"),
            extra2 = parseCoef(coefs, "pick-2nd"),
            extra3 = parseCoef(coefs, "pick-3rd")
        )
        
        val eventsJson = root.optJSONArray("last_events")
        val history = mutableListOf<HistoryItem>()
        
        if (eventsJson != null) {
            for (i in 0 until eventsJson.length()) {
                // Array entries that are not objects are skipped instead of becoming empty history
                // items.
                val eventObj = eventsJson.optJSONObject(i) ?: continue
                val publicId = eventObj.optString("public_id")
                val resultStr = eventObj.optString("event_result", "")
                
                val numbers = if (resultStr.isNotEmpty()) {
                    // Splits on dashes and drops parts that are not integers, e.g. "3-x-7" gives
                    // [3, 7]; a padded part like " 4" also fails toIntOrNull and is dropped.
                    resultStr.split("-").mapNotNull { it.toIntOrNull() }
                } else {
                    emptyList()
                }
                
                history.add(HistoryItem(publicId, numbers))
            }
        }
        
        return TicketData(tir, multipliers, history)
    }

    /**
     * A key mapped to something other than an object also yields 0, since optJSONObject returns
     * null for it.
     */
    private fun parseCoef(coefs: JSONObject, key: String): Int {
        // Each coefficient is an object holding a "multiplier" field; missing entries count as 0
        val coefObj = coefs.optJSONObject(key)
        return coefObj?.optInt("multiplier", 0) ?: 0
    }
}
