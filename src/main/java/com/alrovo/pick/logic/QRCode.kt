/*
 * Renders text as a square QR bitmap. ZXing encodes the text with UTF-8, medium error correction
 * and the given quiet-zone margin into a size×size bit matrix. That matrix is copied row by row
 * into a pixel array of dark and light colours, which is written into an RGB_565 bitmap in one
 * call.
 */
package com.alrovo.pick.logic

import android.graphics.Bitmap
import androidx.core.graphics.createBitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QRCode {

    fun generate(
        content: String,
        size: Int = 512,
        margin: Int = 1,
        dark: Int = 0xFF_00_00_00.toInt(),
        light: Int = 0xFF_FF_FF_FF.toInt()
    ): Bitmap {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to margin
        )

        val matrix = MultiFormatWriter().encode(
            content, BarcodeFormat.QR_CODE, size, size, hints
        )

        val bmp = createBitmap(size, size, Bitmap.Config.RGB_565)
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            val offset = y * size
            for (x in 0 until size) {
                // The matrix is indexed [x, y], column first, while the pixel array is filled row
                // by row.
                pixels[offset + x] = if (matrix[x, y]) dark else light
            }
        }
        bmp.setPixels(pixels, 0, size, 0, 0, size, size)
        return bmp
    }
}
