/*
 * Mutable record that pairs a tir string with a list of integer results.
 */
package com.alrovo.pick.model

class HistoryItem(
    var tir:String,
    var results:List<Int>
)
