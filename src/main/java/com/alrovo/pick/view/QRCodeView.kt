/*
 * Shows a QR code for a string, using the bitmap that QRCode.generate returns at size 512 as the
 * image.
 */
package com.alrovo.pick.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.alrovo.pick.logic.QRCode

class QRCodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    fun setContent(content: String) {
        val bmp = QRCode.generate(content, 512)
        setImageBitmap(bmp)
    }
}
