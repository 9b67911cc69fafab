/*
 * Formats the device's ANDROID_ID like a MAC address by colon-joining its first six two-character
 * chunks in upper case, e.g. "a1b2c3d4e5f6..." → "A1:B2:C3:D4:E5:F6".
 */
package com.alrovo.pick.debug

import android.content.Context
import android.provider.Settings

object DeviceIdentification {

    fun getMacLikeId(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        return androidId
            .chunked(2)
            .take(6)
            .joinToString(":")
            .uppercase()
    }
}
