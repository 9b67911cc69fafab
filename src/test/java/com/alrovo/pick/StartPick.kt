/*
 * Runs the app end to end against BackendStub and ReleaseStub and prints what the screens show. It
 * writes a release folder whose version.json carries the sha256 of the apk file beside it, then
 * points the three URL properties at the stubs. It walks from the splash through one round, saving
 * PNG screenshots to target/screens. It asserts nothing: a wait that runs out prints a line, and
 * for the stages the walk cannot do without, it also ends the run. go keeps the looper's clock
 * from running ahead of wall time, so the stub's real-time round and the app's timers agree.
 */
package com.alrovo.pick

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.alrovo.pick.stubs.BackendStub
import com.alrovo.pick.stubs.ReleaseStub
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** README "Start": the app in Robolectric against BackendStub and ReleaseStub through a round; `mvn -B test -Dtest=StartPick`. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartPick {
    /**
     * Start points of the wall and looper clocks, which go compares to keep the two in step.
     */
    private val wall0 = System.currentTimeMillis()
    private val clock0 = SystemClock.uptimeMillis()
    /**
     * The last screen key printed; screen logs only when the key changes.
     */
    private var shown = ""
    /**
     * Numbers the screenshot files in the order they are taken.
     */
    private var shots = 0

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val releases = Files.createTempDirectory("pick-release").toFile()
        val apk = "pick-1.0.2.apk".also { File(releases, it).writeText("installed build") }
        // Lower-case hex, two digits per byte, of the apk file's bytes, written into version.json.
        val sha = MessageDigest.getInstance("SHA-256").digest(File(releases, apk).readBytes()).joinToString("") { "%02x".format(it) }
        File(releases, "version.json").writeText(JSONObject().put("versionCode", 12).put("versionName", "1.0.2")
            .put("apkName", apk).put("apkUrl", "https://releases.invalid/$apk").put("sha256", sha).toString())
        // The finally clears the properties even when a stage ends early or a stub fails.
        try { BackendStub(roundSeconds = 40, drawSeconds = 3).use { backend -> ReleaseStub(releases).use { release ->
            System.setProperty("pick.backend.url", backend.url)
            System.setProperty("pick.config.url", backend.url)
            System.setProperty("pick.release.url", release.url)
            println("backend ${backend.url}, release host ${release.url}")
            prepareDisplay(app)

            // setup() as create, start, postCreate, resume, visible, with the status read as it changes.
            val splashCtl = Robolectric.buildActivity(SplashScreenActivity::class.java).create()
            val splash = splashCtl.get()
            // The coroutine started in onCreate has already set the status, so the current text is
            // logged once before the listener logs each later change.
            splash.findViewById<TextView>(R.id.status).apply { log("splash: $text") }
                .doAfterTextChanged { log("splash: $it") }
            splashCtl.start().postCreate(null).resume().visible()
            // peek leaves the intent queued, so nextStartedActivity below can still take it.
            if (!go(60_000, splash, "the draw screen") { shadowOf(splash).peekNextStartedActivity() != null }) return
            shot(splash, "splash")
            val intent = shadowOf(splash).nextStartedActivity
            // The splash is paused, MainActivity set up, and only then the splash stopped and
            // destroyed, the order the platform uses when one activity starts another.
            splashCtl.pause()
            val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            splashCtl.stop().destroy()
            go(1_000, main)
            shot(main, "start")
            val tir = main.text(R.id.ticket_id_1)
            // Five revealed balls, across all rows, count as the result having arrived.
            if (!go(60_000, main, "the result") { balls(main).flatten().count { it.isNotEmpty() } >= 5 }) return
            go(800, main); shot(main, "mid-reveal")
            if (!go(30_000, main, "all ten") { main.text(R.id.display, R.id.even).isNotEmpty() }) return
            go(1_500, main); shot(main, "all-revealed")
            // A popup is optional: if none shows, the run goes on to the next round.
            if (go(30_000, main, "a popup") { main.findViewById<View>(R.id.jackpot_popup).visibility == View.VISIBLE }) {
                go(1_500, main); shot(main, "popup")
            }
            // The round has ended once the ticket id changes.
            if (!go(30_000, main, "the next round") { main.text(R.id.ticket_id_1) != tir }) return
            go(2_000, main); shot(main, "next-round")
        } } } finally { listOf("pick.backend.url", "pick.config.url", "pick.release.url").forEach(System::clearProperty) }
    }

    /** Runs the main looper in step with real time for up to [ms] or until [done]. */
    private fun go(ms: Long, a: Activity, what: String = "", done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            screen(a)
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Positive when the looper has run ahead of wall time: after 40 steps of 20 ms in 300
            // ms of wall time it is 500, and the thread sleeps that long.
            val ahead = (SystemClock.uptimeMillis() - clock0) - (System.currentTimeMillis() - wall0)
            if (ahead > 0) Thread.sleep(ahead)
        }
        // Only waits given a stage name report a timeout.
        if (what.isNotEmpty()) println("-- no $what within ${ms / 1000} s")
        return false
    }

    private fun balls(a: Activity) = listOf(R.id.pick_1, R.id.pick_2, R.id.pick_3, R.id.pick_4)
        .map { a.findViewById<View>(it).findViewById<View>(R.id.ringContainer).texts() }

    /** What the draw screen shows, printed on changes (the countdown every 5 s). */
    private fun screen(a: Activity) {
        if (a !is MainActivity) return
        val time = a.text(R.id.timer_text)
        val popup = a.findViewById<View>(R.id.jackpot_popup).takeIf { it.visibility == View.VISIBLE }
        val rest = " | picks " + balls(a).joinToString(" ") { row -> row.joinToString("") { it.ifEmpty { "." } } } +
            " | triples " + listOf(R.id.tripleta_1, R.id.tripleta_2, R.id.tripleta_3).joinToString(" ") { a.text(it).ifEmpty { ".." } } +
            " | " + a.text(R.id.display, R.id.even).ifEmpty { "-" } + " " + a.text(R.id.even_multiplier) +
            (popup?.let { " | JACKPOT " + a.text(R.id.jackpot_popup_text) + " " + it.findViewById<View>(R.id.jackpot_ids).texts() } ?: "")
        // The timer's digits plus 4, divided by 5, change once every five counts: 00:37 gives 37,
        // then (37 + 4) / 5 = 8. The countdown alone thus logs about every 5 s, while any other
        // change logs at once.
        val key = a.text(R.id.ticket_id_1) + time.filter(Char::isDigit).toIntOrNull()?.plus(4)?.div(5) + rest
        if (key != shown) log("${a.text(R.id.ticket_id_1)} $time$rest").also { shown = key }
    }

    /**
     * Seconds since the test began, with one decimal.
     */
    private fun log(s: String) = println("%6.1fs  %s".format((System.currentTimeMillis() - wall0) / 1000.0, s))

    private fun shot(a: Activity, stage: String) {
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        // The folder is relative to the working directory, and the counter keeps the files in
        // order.
        val file = File("target/screens").apply { mkdirs() }.resolve("%d-%s.png".format(++shots, stage))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("-- screenshot ${file.path}")
    }
}
