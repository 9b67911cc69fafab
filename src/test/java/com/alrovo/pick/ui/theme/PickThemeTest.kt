/*
 * Renders PickTheme dark and light in one Robolectric activity and reads the primary colour and
 * the bodyLarge style from MaterialTheme inside each. It checks for Purple80 in dark mode,
 * Purple40 in light mode, and 16 sp text on 24 sp lines.
 */
package com.alrovo.pick.ui.theme

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PickThemeTest {

    @Test
    fun darkTakesThe80TonesAndLightThe40WithBodyLarge() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var dark: Color? = null
        var light: Color? = null
        var body: TextStyle? = null
        activity.setContent {
            PickTheme(darkTheme = true) {
                dark = MaterialTheme.colorScheme.primary
                body = MaterialTheme.typography.bodyLarge
            }
            PickTheme(darkTheme = false) { light = MaterialTheme.colorScheme.primary }
        }
        // Runs the pending main-looper work so that composition has set the captured values before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Purple80, dark)
        assertEquals(Purple40, light)
        assertEquals(16.sp, body!!.fontSize)
        assertEquals(24.sp, body!!.lineHeight)
    }
}
