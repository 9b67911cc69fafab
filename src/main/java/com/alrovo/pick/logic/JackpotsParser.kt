/*
 * Reads the "jackpots" object of a JSON root into Jackpot entries. It tries BIG, SUPER and MEGA in
 * that order and skips any key that is absent. A missing "jackpots" object yields an empty list.
 */
package com.alrovo.pick.logic

import android.util.Log

import com.alrovo.pick.model.Jackpot
import com.alrovo.pick.model.JackpotType

import org.json.JSONObject

object JackpotsParser {

    fun parseJackpots(root: JSONObject, ignoreJackpotSum: Boolean = true): List<Jackpot> {

        val list = mutableListOf<Jackpot>()

        val jp = root.optJSONObject("jackpots") ?: return list

        Log.d("Jackpots", jp.toString())

        fun parseOne(key: String, type: JackpotType) {
            val o = jp.optJSONObject(key) ?: return

            val currency = o.optString("currency", "")
            val symbol = o.optString("currency_symbol", "")
            // receipt is null only when the key is missing or JSON null. A present value that is
            // not numeric becomes 0, and a negative precision is clamped to 0.
            val receipt = if (o.isNull("receipt")) null else o.optInt("receipt", 0)
            val precision = o.optInt("precision", 0).coerceAtLeast(0)

            val jackpotSum = if (o.isNull("jackpot_sum")) null else o.optDouble("jackpot_sum", 0.0)

            // The value uses jackpot_sum only when that key is present and ignoreJackpotSum is
            // false. With the default true, the value is always current_accumulation, or 0.0 when
            // that key is absent.
            val amount = if (!o.isNull("jackpot_sum") && !ignoreJackpotSum) {
                o.optDouble("jackpot_sum", 0.0)
            } else {
                o.optDouble("current_accumulation", 0.0)
            }

            list.add(
                Jackpot(
                    type = type,
                    value = amount,
                    currency = currency,
                    currencySymbol = symbol,
                    jackpotSum = jackpotSum,
                    precision = precision,
                    receipt = receipt
                )
            )
        }

        parseOne("BIG", JackpotType.BIG)
        parseOne("SUPER", JackpotType.SUPER)
        parseOne("MEGA", JackpotType.MEGA)

        return list
    }
}
