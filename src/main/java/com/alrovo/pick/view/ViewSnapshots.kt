/*
 * Copies a laid-out view's pixels into a bitmap and shows that bitmap in an ImageView. The
 * ImageView also takes over the source's layout params, translation, rotation and scale.
 */
package com.alrovo.pick.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView

fun View.makeSnapshotBitmap(): Bitmap {
    // Throws IllegalStateException before layout, since a zero-sized bitmap cannot be created.
    check(width > 0 && height > 0) { "View must be laid out before snapshot" }

    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    background?.draw(canvas)
    draw(canvas)
    return bmp
}

fun ImageView.showSnapshotOf(source: View) {
    setImageBitmap(source.makeSnapshotBitmap())
    layoutParams = source.layoutParams
    translationX = source.translationX
    translationY = source.translationY
    rotation = source.rotation
    scaleX = source.scaleX
    scaleY = source.scaleY
    alpha = 1f
    visibility = View.VISIBLE
}
