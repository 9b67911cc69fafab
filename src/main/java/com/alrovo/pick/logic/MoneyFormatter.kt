/*
 * Formats amounts as locale currency text, swapping in a given symbol or the currency string
 * stored by setCurrency.
 */
package com.alrovo.pick.logic

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

object MoneyFormatter {

    private var currency: String = "USD"

    fun setCurrency(newCurrency: String) {
        currency = newCurrency
    }

    @Suppress("SameParameterValue")
    fun format(
        amount: Double,
        precision: Int = 2,
        currencySymbol: String = currency,
        locale: Locale = Locale.getDefault()
    ): String {
        val nf = (NumberFormat.getCurrencyInstance(locale) as DecimalFormat).apply {
            val symbols = decimalFormatSymbols.apply {
                this.currencySymbol = currencySymbol
            }
            decimalFormatSymbols = symbols
            // Minimum and maximum fraction digits both equal precision. So 2.5 prints as 2.50 with
            // precision 2, and as 2 with precision 0 because rounding is half-even.
            maximumFractionDigits = precision
            minimumFractionDigits = precision
        }
        return nf.format(amount)
    }
}
