/*
 * Holds app-wide constants plus the mutable game options, which start at the defaults.
 */
package com.alrovo.pick.logic

import com.alrovo.pick.model.GameOptions
import com.alrovo.pick.model.Logo
import com.alrovo.pick.model.Skin
import com.alrovo.pick.model.User

object Configuration {
    const val CLEANUP_APK_HOURS = 24L

    const val RESULT_DURATION_MS = 10_000L

    val defaultUser = User("example_user", "<PASSWORD>")

    val defaultOptions: GameOptions = GameOptions(
        skin = Skin.WHITE,
        logo = Logo.FICHA_DORADA,
        gameId = 115
    )

    /**
     * Volatile so that an options object assigned on one thread is seen by readers on other
     * threads.
     */
    @Volatile
    var options: GameOptions = defaultOptions
}
