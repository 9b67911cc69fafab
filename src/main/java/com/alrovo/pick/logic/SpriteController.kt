/*
 * Starts an animation on a sprite view by picking a SpritesheetRes entry, either at random from
 * draft or by result index from pause or fin. It resolves the entry's second element through
 * SpriteSheetManager, then sets the view's animation type, applies the sprite data and starts the
 * animation.
 */
package com.alrovo.pick.logic

import com.alrovo.pick.model.AnimationType
import com.alrovo.pick.view.SpriteSheetView

object SpriteController {

    fun startRandom(view: SpriteSheetView) {
        val chosen = SpritesheetRes.draft.random()

        // Index 1 of the entry is the metadata id; an unknown id leaves the view untouched.
        val metaResId = chosen[1]
        val sprite = SpriteSheetManager.get(metaResId) ?: return

        view.type = AnimationType.RANDOM
        view.applySpriteData(sprite)
        view.startAnimation()
    }

    fun startPause(view: SpriteSheetView, result: Int) {

        // result is used directly as an index, so it must lie within the bounds of pause.
        val chosen = SpritesheetRes.pause[result]
        val metaResId = chosen[1]
        val sprite = SpriteSheetManager.get(metaResId) ?: return

        view.type = AnimationType.PAUSE
        view.applySpriteData(sprite)
        view.startAnimation()
    }

    fun startFin(view: SpriteSheetView, result: Int) {

        val chosen = SpritesheetRes.fin[result]
        val metaResId = chosen[1]
        val sprite = SpriteSheetManager.get(metaResId) ?: return

        view.type = AnimationType.FIN
        view.applySpriteData(sprite)
        view.startAnimation()
    }
}
