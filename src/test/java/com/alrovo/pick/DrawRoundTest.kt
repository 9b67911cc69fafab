/*
 * Drives MainActivity through whole rounds under Robolectric, with backend answers served by a
 * MockWebServer whose URL is put into pick.backend.url. start prepares the device and installs a
 * dispatcher that counts every request in polls. It then seeds CurrentData with a 2 s timer and
 * builds the activity. Tests step the main looper with idleUntil and then read the balls, triples,
 * even display and flask colours. tearDown closes the activity, stops the server and restores
 * whatever backend URL was set before the test.
 */
package com.alrovo.pick

import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.alrovo.pick.logic.CurrentData
import com.alrovo.pick.logic.MoneyFormatter
import com.alrovo.pick.logic.SpriteSheetManager
import com.alrovo.pick.logic.SpritesheetRes
import com.alrovo.pick.model.AnimationType
import com.alrovo.pick.view.SpriteSheetView
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Rounds through MainActivity: the timer ends 2 s in, then fetchResult polls the backend (a MockWebServer). */
@RunWith(RobolectricTestRunner::class)
class DrawRoundTest {
    private val server = MockWebServer()
    private val polls = AtomicInteger()
    /**
     * Saved so that tearDown can restore an existing property instead of just clearing it.
     */
    private val backend: String? = System.getProperty("pick.backend.url")
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Throws if read before start, or after a test has set controller to null.
     */
    private val a get() = controller!!.get()
    private val digits = listOf(7, 2, 9, 4, 0, 3, 8, 1, 6, 5) // five even, five odd: EMPATE
    private val d = digits.map { "$it" }
    /**
     * The digits joined with dashes, the result format currentData uses: 7-2-9-4-0-3-8-1-6-5.
     */
    private val result = currentData(result = digits.joinToString("-"))

    /** Each poll gets the next answer; the last one repeats. */
    private fun start(vararg answers: MockResponse) {
        prepareDevice(RuntimeEnvironment.getApplication())
        server.dispatcher = object : Dispatcher() {
            // polls is incremented on every request, so each test can assert how many polls
            // fetchResult made.
            override fun dispatch(request: RecordedRequest) = answers[minOf(polls.incrementAndGet(), answers.size) - 1]
        }
        server.start()
        System.setProperty("pick.backend.url", server.url("/").toString().trimEnd('/'))
        // time = 2 makes the countdown run out two seconds in, and that starts the first poll.
        CurrentData.set(currentData(time = 2, interval = 10))
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        // Safe calls, because closeTheScreenAfterTheLastPauseBegins has already destroyed the
        // controller and set it to null.
        controller?.pause()?.stop()?.destroy()
        server.shutdown()
        if (backend == null) System.clearProperty("pick.backend.url") else System.setProperty("pick.backend.url", backend)
    }

    private fun ok(j: JSONObject) = MockResponse().setBody(j.toString())
    private fun view(id: Int) = a.findViewById<View>(id)
    private fun balls() = listOf(R.id.pick_1, R.id.pick_2, R.id.pick_3, R.id.pick_4)
        .flatMap { view(it).findViewById<View>(R.id.ringContainer).texts() }
    private fun triples() = listOf(R.id.tripleta_1, R.id.tripleta_2, R.id.tripleta_3).map { a.text(it) }
    private fun even() = a.text(R.id.display, R.id.even) to a.text(R.id.even_multiplier)
    private val flasks get() = listOf(R.id.sprite1, R.id.sprite2, R.id.sprite3, R.id.sprite4, R.id.sprite5,
        R.id.sprite6, R.id.sprite7, R.id.sprite8, R.id.sprite9, R.id.sprite10).map { a.findViewById<SpriteSheetView>(it) }
    /** Each flask's center pixel is the colour of its digit's sheet. */
    private fun assertShow(sheets: List<List<Int>>, digits: List<Int>, views: List<SpriteSheetView> = flasks) {
        // The expected colour is the pixel at (20, 60) of the second resource listed for each
        // digit in the given sheet set.
        val want = digits.map { SpriteSheetManager.get(sheets[it][1])!!.bitmap.getPixel(20, 60) }
        val got = views.map { it.centerPixel() }
        // zip stops at the shorter list, so digits and views must have the same length or the
        // extra ones go unchecked.
        assertTrue("${want.map(Integer::toHexString)} != ${got.map(Integer::toHexString)}", want.zip(got).all { (w, g) -> sameColour(w, g) })
    }
    private fun money(v: Double) = MoneyFormatter.format(v, 2, "$")

    @Test
    fun theResultIsRevealedBallByBallAndEachFlaskPausesOnItsNumber() {
        // The first answer holds no full result, so a second poll is needed; the final check on
        // polls confirms exactly two.
        start(ok(currentData(result = "99", time = 0)), ok(result))
        idleUntil { balls()[5].isNotEmpty() }
        assertEquals(d.take(6) + List(4) { "" }, balls())
        // Triple one pairs the fifth and sixth digits, so it fills as soon as ball six shows,
        // while the other two stay empty.
        assertEquals(listOf(d[4] + d[5], "", ""), triples())
        // The even display stays empty until all ten balls are out; only the multiplier label
        // shows.
        assertEquals("" to "x2/x5", even())
        assertShow(SpritesheetRes.pause, digits.take(5), flasks.take(5)) // flask 5 is just now turning to its pause sheet
        assertShow(SpritesheetRes.draft, List(4) { 0 }, flasks.drop(6))

        idleUntil { even().first.isNotEmpty() }
        assertEquals(d, balls())
        assertEquals(listOf(d[4] + d[5], d[6] + d[7], d[8] + d[9]), triples())
        assertEquals("EMPATE" to "x2/x5", even())
        // The label turns from x2/x5 to x5 only after the reveal, so it is waited on separately,
        // together with every flask reaching PAUSE.
        idleUntil { even().second == "x5" && flasks.all { it.type == AnimationType.PAUSE } }
        assertShow(SpritesheetRes.pause, digits)
        assertEquals(2, polls.get())
    }

    @Test
    fun anErrorAnswerEndsThePollingAndTenDistinctDigitsAreRevealed() {
        // A 500 on the first poll ends polling, yet all ten balls still fill, each digit once, as
        // the sorted 0..9 check shows.
        start(MockResponse().setResponseCode(500))
        idleUntil { balls().all { it.isNotEmpty() } }
        assertEquals((0..9).map { "$it" }, balls().sorted())
        assertEquals(1, polls.get())
    }

    @Test
    fun anAnswerThatIsNotJsonEndsThePollingLikeAnError() {
        start(MockResponse().setBody("<html>busy</html>"))
        idleUntil { balls().all { it.isNotEmpty() } }
        assertEquals((0..9).map { "$it" }, balls().sorted())
    }

    /** The last flask's pause sheet lasts about 1.1 s; when it ends, the 5 s finish delay is posted. */
    private fun closeTheScreenAfterTheLastPauseBegins(waitMs: Long) {
        // One answer already holds the full result, so a single poll is expected.
        start(ok(result))
        idleUntil { flasks.all { it.type == AnimationType.PAUSE } }
        // With waitMs 0 the screen closes while the last pause still plays; with 2000 it closes
        // after the pause, inside the finish delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs))
        // Kept before destroy so that its alpha can still be read once the activity is gone.
        val snapshot = view(R.id.ticket_snapshot)
        controller!!.pause().stop().destroy()
        controller = null
        // Twelve seconds covers the pause and the 5 s delay; alpha still 0 and a single poll show
        // that no finish step ran after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertEquals(0f, snapshot.alpha)
        assertEquals(1, polls.get())
    }

    @Test
    fun closingTheScreenWhileTheLastFlaskPausesStopsTheFlasks() = closeTheScreenAfterTheLastPauseBegins(0)

    @Test
    fun closingTheScreenDuringTheFinishDelayDropsTheFinish() = closeTheScreenAfterTheLastPauseBegins(2000)

    @Test
    fun aPositiveJackpotSumShowsThePopupUntilTheClipEnds() {
        // BIG carries a positive jackpot_sum of 1500.25 with receipt 4711, its own precision 3 and
        // symbol Bs; SUPER's sum is set to 0.0, so only BIG counts as won.
        val big = jackpot(1000.5, 1500.25, 4711).put("precision", 3).put("currency_symbol", "Bs")
        start(ok(currentData(result = result.getString("result"), big = big)
            .also { it.getJSONObject("jackpots").getJSONObject("SUPER").put("jackpot_sum", 0.0) }))
        val popup = view(R.id.jackpot_popup)
        // A longer timeout, since the popup comes only after the whole reveal, when every flask
        // already pauses.
        idleUntil(90_000) { popup.visibility == View.VISIBLE }
        val shown = SystemClock.uptimeMillis()
        assertTrue(flasks.all { it.type == AnimationType.PAUSE })
        assertEquals(MoneyFormatter.format(1500.25, 3, "Bs"), a.text(R.id.jackpot_popup_text))
        assertEquals(listOf("#4711"), view(R.id.jackpot_ids).texts())
        // Once won, the BIG row shows the sum instead of the accumulation 1000.5, in BIG's own
        // precision and symbol.
        assertEquals(listOf("BIG", MoneyFormatter.format(1500.25, 3, "Bs"), "SUPER", money(5000.0), "MEGA", money(20000.25)),
            view(R.id.jackpots).texts())
        idleUntil { popup.visibility == View.GONE }
        assertTrue(SystemClock.uptimeMillis() - shown >= 2000) // the 2 s clip
    }

    @Test
    fun theNextRoundRefillsTheTicketRestartsTheTimerAndTheFlasksPlayTheirFinSheets() {
        // The first answer carries the result, and the second starts the next round: tir 100236
        // with 60 s left of a 120 s interval.
        start(ok(result), ok(currentData(tir = "100236", time = 60, interval = 120)))
        val popup = view(R.id.jackpot_popup)
        var popupShown = false
        idleUntil(90_000) {
            popupShown = popupShown || popup.visibility == View.VISIBLE
            // Records whether the popup ever appeared while waiting for the new ticket id.
            a.text(R.id.ticket_id_1) == "#100236"
        }
        val refilled = SystemClock.uptimeMillis()
        assertFalse(popupShown) // no positive jackpot_sum
        assertEquals(List(10) { "" }, balls())
        assertEquals(List(3) { "" }, triples())
        assertEquals("" to "x2/x5", even())
        val mask = view(R.id.ticket_mask)
        assertEquals(1f, mask.alpha)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("00:59", a.text(R.id.timer_text))
        // After 0.5 s of the 60 s, 59.5 s remain, so the bar is scaled to 59.5 / 120, about 0.496.
        assertEquals(59.5f / 120, view(R.id.progress_fill).scaleX, 0.01f)

        // Steps of 16 ms, one frame, so the time read right after the switch to FIN is within a
        // frame of it.
        idleUntil(stepMs = 16) { flasks[0].type == AnimationType.FIN }
        assertTrue(SystemClock.uptimeMillis() - refilled >= 1900) // after the ticket's 2 s flight
        assertShow(SpritesheetRes.fin, digits)
        idleUntil { flasks.all { it.type == AnimationType.RANDOM } }
        assertShow(SpritesheetRes.draft, List(10) { 0 })
        // By the time all flasks are back on their draft sheets, the ticket mask has faded out.
        assertEquals(0f, mask.alpha)
    }
}
