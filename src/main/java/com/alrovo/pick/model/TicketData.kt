/*
 * Mutable holder for one parsed ticket: tir value, multipliers and history.
 */
package com.alrovo.pick.model

data class TicketData(
    var tir: String,
    var multipliers: Multipliers,
    var history: List<HistoryItem>
)
