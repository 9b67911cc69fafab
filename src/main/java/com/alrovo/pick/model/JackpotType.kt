package com.alrovo.pick.model

/**
 * Tipos posibles de jackpots.
 */
enum class JackpotType {
    /**
     * Declaration order fixes the ordinals and the natural compareTo order.
     */
    BIG,
    SUPER,
    MEGA
}
