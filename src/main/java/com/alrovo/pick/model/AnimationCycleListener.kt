/*
 * Callback interface that receives the SpriteSheetView whose animation cycle has just ended.
 */
package com.alrovo.pick.model

import com.alrovo.pick.view.SpriteSheetView

interface AnimationCycleListener {
    fun onAnimationCycleEnd(view: SpriteSheetView)
}
