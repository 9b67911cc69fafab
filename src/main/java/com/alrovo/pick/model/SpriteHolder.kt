/*
 * Immutable pairing of a SpriteSheetView with an integer result index.
 */
package com.alrovo.pick.model

import com.alrovo.pick.view.SpriteSheetView

data class SpriteHolder(val view: SpriteSheetView, val resultIndex: Int)
