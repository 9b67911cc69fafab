/*
 * Groups the sprite sheet resources into three sets of ten pairs. Each pair lists a drawable id
 * first and its raw metadata id second, which is the order SpriteSheetManager reads with indexes 0
 * and 1.
 */
package com.alrovo.pick.logic

import com.alrovo.pick.R

object SpritesheetRes {
    /**
     * These are sheets 0 to 9 of the draft set. The raw id of each pair is the cache key, so get
     * expects R.raw ids, not drawables.
     */
    val draft = listOf(
        listOf(R.drawable.spritesheet_0, R.raw.spritesheet_0),
        listOf(R.drawable.spritesheet_1, R.raw.spritesheet_1),
        listOf(R.drawable.spritesheet_2, R.raw.spritesheet_2),
        listOf(R.drawable.spritesheet_3, R.raw.spritesheet_3),
        listOf(R.drawable.spritesheet_4, R.raw.spritesheet_4),
        listOf(R.drawable.spritesheet_5, R.raw.spritesheet_5),
        listOf(R.drawable.spritesheet_6, R.raw.spritesheet_6),
        listOf(R.drawable.spritesheet_7, R.raw.spritesheet_7),
        listOf(R.drawable.spritesheet_8, R.raw.spritesheet_8),
        listOf(R.drawable.spritesheet_9, R.raw.spritesheet_9)
    )

    /**
     * The pause set uses the same pair layout, so passing it to unload frees only these ten sheets
     * and leaves draft and fin cached.
     */
    val pause = listOf(
        listOf(R.drawable.spritesheet_pause_0, R.raw.spritesheet_pause_0),
        listOf(R.drawable.spritesheet_pause_1, R.raw.spritesheet_pause_1),
        listOf(R.drawable.spritesheet_pause_2, R.raw.spritesheet_pause_2),
        listOf(R.drawable.spritesheet_pause_3, R.raw.spritesheet_pause_3),
        listOf(R.drawable.spritesheet_pause_4, R.raw.spritesheet_pause_4),
        listOf(R.drawable.spritesheet_pause_5, R.raw.spritesheet_pause_5),
        listOf(R.drawable.spritesheet_pause_6, R.raw.spritesheet_pause_6),
        listOf(R.drawable.spritesheet_pause_7, R.raw.spritesheet_pause_7),
        listOf(R.drawable.spritesheet_pause_8, R.raw.spritesheet_pause_8),
        listOf(R.drawable.spritesheet_pause_9, R.raw.spritesheet_pause_9)
    )

    /**
     * Calling preloadAllSuspend(context, draft, pause, fin) loads the three sets one after
     * another.
     */
    val fin = listOf(
        listOf(R.drawable.spritesheet_fin_0, R.raw.spritesheet_fin_0),
        listOf(R.drawable.spritesheet_fin_1, R.raw.spritesheet_fin_1),
        listOf(R.drawable.spritesheet_fin_2, R.raw.spritesheet_fin_2),
        listOf(R.drawable.spritesheet_fin_3, R.raw.spritesheet_fin_3),
        listOf(R.drawable.spritesheet_fin_4, R.raw.spritesheet_fin_4),
        listOf(R.drawable.spritesheet_fin_5, R.raw.spritesheet_fin_5),
        listOf(R.drawable.spritesheet_fin_6, R.raw.spritesheet_fin_6),
        listOf(R.drawable.spritesheet_fin_7, R.raw.spritesheet_fin_7),
        listOf(R.drawable.spritesheet_fin_8, R.raw.spritesheet_fin_8),
        listOf(R.drawable.spritesheet_fin_9, R.raw.spritesheet_fin_9)
    )
}
