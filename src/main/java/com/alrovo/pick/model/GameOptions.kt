/*
 * Immutable bundle of skin, logo and game id, with data-class equality and copy.
 */
package com.alrovo.pick.model

data class GameOptions(
    val skin: Skin,
    val logo: Logo,
    val gameId: Int

)
