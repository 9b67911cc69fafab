/*
 * The three logo choices for GameOptions; NONE is a real value, not null.
 */
package com.alrovo.pick.model

enum class Logo {
    NONE,
    TRY_LOTTO,
    FICHA_DORADA
}
