/*
 * Checks the draw screen's first state built from a seeded CurrentData: ticket ids and QR code,
 * multipliers taken from coefs, history rows, jackpot amounts, the device line, the countdown and
 * the flasks' colour. It also defines the view-reading helpers the package's other tests use to
 * read texts and sample rendered colours.
 */
package com.alrovo.pick

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alrovo.pick.logic.CurrentData
import com.alrovo.pick.logic.MoneyFormatter
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A nonzero inside limits the lookup to that view, for ids that repeat in several rows; a missing
 * view or one that is not a TextView throws.
 */
fun Activity.text(id: Int, inside: Int = 0): String =
    (if (inside == 0) findViewById<TextView>(id) else findViewById<View>(inside).findViewById<TextView>(id)).text.toString()

/** The texts of a view group's TextViews, depth first. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** Whether two colours match within what bitmap filtering and colour spaces shift. */
fun sameColour(a: Int, b: Int) = (0..16 step 8).all { Math.abs((a shr it and 255) - (b shr it and 255)) <= 6 }

/**
 * Draws the view into a fresh bitmap of its own size and reads the middle pixel, so the view must
 * be laid out with a nonzero size, which createBitmap requires.
 */
fun View.centerPixel(): Int {
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    draw(Canvas(bmp))
    return bmp.getPixel(width / 2, height / 2)
}

@RunWith(RobolectricTestRunner::class)
class DrawScreenTest {

    @Test
    fun theTicketShowsTheCurrentDataAndTheFlasksPlay() {
        prepareDevice(RuntimeEnvironment.getApplication())
        CurrentData.set(currentData(tir = "100235", time = 90))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("#100235", activity.text(R.id.ticket_id_1))
        assertEquals("#100235", activity.text(R.id.ticket_id_2))
        // The QR bitmap is read back with ZXing to check that it encodes the bare tir, without the
        // #.
        val qr = (activity.findViewById<ImageView>(R.id.ticket_qr).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))
        assertEquals("100235", QRCodeReader().decode(source).text)

        val rows = listOf(R.id.pick_1, R.id.pick_2, R.id.pick_3, R.id.pick_4)
        // Each label is the coefs multiplier prefixed with x: pick1 9 gives x9, and pick_even 2
        // with pick_draw 5 gives x2/x5.
        assertEquals(listOf("x9", "x90", "x900", "x9000"), rows.map { activity.text(R.id.multiplierText, it) })
        assertEquals("x800", activity.text(R.id.tripleta_multiplier))
        assertEquals("x2/x5", activity.text(R.id.even_multiplier))
        assertEquals(listOf("x3", "x4", "x6"),
            listOf(R.id.extra1_multiplier, R.id.extra2_multiplier, R.id.extra3_multiplier).map { activity.text(it) })

        val history = activity.findViewById<View>(R.id.history_view_1)
        // Row one is the latest event, 100234; its result 1-2-3-4-5-6-7-8-9-0 fills the picks, and
        // its last six digits make the triples 56, 78, 90.
        assertEquals(listOf("#100234", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "56", "78", "90"),
            listOf(R.id.history_tir, R.id.history_pick1, R.id.history_pick2, R.id.history_pick3, R.id.history_pick4,
                R.id.history_triple).flatMap { history.findViewById<View>(it).texts() })
        // Row three holds the oldest of the three events.
        assertEquals("#100232", activity.text(R.id.history_tir, R.id.history_view_3))

        val jackpots = activity.findViewById<View>(R.id.jackpots).texts()
        assertEquals(listOf("BIG", MoneyFormatter.format(1000.5, 2, "$"), "SUPER", MoneyFormatter.format(5000.0, 2, "$"),
            "MEGA", MoneyFormatter.format(20000.25, 2, "$")), jackpots)

        // The expected id lines up with the ANDROID_ID that prepareDisplay stores: its first
        // twelve hex digits in upper-case pairs, followed by the version name.
        assertEquals("A1:B2:C3:D4:E5:F6 | v1.0.2", activity.text(R.id.device_id))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // 90 s less 0.1 s shows as 01:29, and 59.9 s below as 00:59, so the timer shows whole
        // seconds rounded down.
        assertEquals("01:29", activity.text(R.id.timer_text))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("00:59", activity.text(R.id.timer_text))
        // 59.9 of 120 s gives about 0.499, which is within 0.01 of one half.
        assertEquals(60f / 120f, activity.findViewById<View>(R.id.progress_fill).scaleX, 0.01f)

        val flasks = listOf(R.id.sprite1, R.id.sprite2, R.id.sprite3, R.id.sprite4, R.id.sprite5, R.id.sprite6,
            R.id.sprite7, R.id.sprite8, R.id.sprite9, R.id.sprite10)
        // sameColour compares only the low three bytes, each within 6, so the alpha is ignored.
        flasks.forEach { assertTrue(sameColour(0xFF607D8B.toInt(), activity.findViewById<View>(it).centerPixel())) }
    }
}
