/*
 * Pairs a sheet bitmap with its frame rectangles; recycle skips bitmaps already recycled, so
 * repeated calls do nothing.
 */
package com.alrovo.pick.model

import android.graphics.Bitmap
import android.graphics.Rect

data class SpriteData(
    val bitmap: Bitmap,
    val frames: List<Rect>
){
    fun recycle() {
        if (!bitmap.isRecycled) bitmap.recycle()
    }

}
