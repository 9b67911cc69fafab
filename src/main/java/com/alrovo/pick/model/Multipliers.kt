/*
 * Mutable holder of ten integer multipliers; as a plain class it has identity equality only.
 */
package com.alrovo.pick.model

class Multipliers(
    var pick1: Int,
    var pick2: Int,
    var pick3: Int,
    var pick4: Int,
    var triple: Int,
    var even: Int,
    var draw: Int,
    var extra1: Int,
    var extra2: Int,
    var extra3: Int
)
