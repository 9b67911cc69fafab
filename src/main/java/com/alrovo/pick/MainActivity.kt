/*
 * Runs a timed round screen: it reads the stored round data, fills the ticket view, counts down,
 * then polls for the round's result digits and reveals them one by one on ten sprite views before
 * loading the next round. postInitUiAndLogic sets up scaling, sprites, the step animator and the
 * timer. When the timer callback fires, fetchResult polls the server, resultAnimator steps through
 * the digits, and onAnimationCycleEnd switches each sprite to its result. The last sprite's pause
 * leads to processFinish and triggerFinishAnimation, which reload data and restart the timer.
 * isTimeOver, results and jackpotSum are shared between these steps, and every delayed main-thread
 * callback is tracked so onDestroy can cancel it.
 */
package com.alrovo.pick

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.alrovo.pick.debug.DeviceIdentification
import com.alrovo.pick.debug.Version
import com.alrovo.pick.logic.Cookies
import com.alrovo.pick.logic.CurrentData
import com.alrovo.pick.logic.FlasksInitializer
import com.alrovo.pick.logic.HTTPController
import com.alrovo.pick.logic.JackpotsParser
import com.alrovo.pick.logic.ResultAnimator
import com.alrovo.pick.logic.SpriteController
import com.alrovo.pick.logic.SpriteSheetManager
import com.alrovo.pick.logic.TicketFlyAnimator
import com.alrovo.pick.logic.Timer
import com.alrovo.pick.model.AnimationCycleListener
import com.alrovo.pick.model.AnimationType
import com.alrovo.pick.model.SpriteHolder
import com.alrovo.pick.model.TicketParser
import com.alrovo.pick.view.JackpotPopup
import com.alrovo.pick.view.SpriteSheetView
import com.alrovo.pick.view.TicketView
import com.alrovo.pick.view.showSnapshotOf
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class MainActivity : ComponentActivity(), AnimationCycleListener {

    private lateinit var ticket: TicketView
    private lateinit var timer: Timer
    private lateinit var resultAnimator: ResultAnimator
    /**
     * Set by the timer callback and cleared by resetTimer; while it is false, every sprite keeps
     * spinning randomly.
     */
    private var isTimeOver: Boolean = false
    private lateinit var jackpotPopup: JackpotPopup
    private lateinit var ticketSnapshot: ImageView
    /**
     * Filled once at startup; each holder pairs a sprite view with the result index it reveals,
     * and is found again by view identity when a cycle ends.
     */
    private val spriteHolders: MutableList<SpriteHolder> = mutableListOf()
    /**
     * Digits of the current round, indexed by a holder's resultIndex; empty until the first fetch
     * completes.
     */
    private var results: List<Int> = emptyList()
    /**
     * Sum of positive jackpots found by fetchResult; shown after the last sprite pauses and zeroed
     * when the next round starts.
     */
    private var jackpotSum: Double = 0.0

    private val mainHandler = Handler(Looper.getMainLooper())
    private val pendingRunnables = mutableListOf<Runnable>()

    /**
     * The Runnable is recorded before posting so onDestroy can remove it from the handler if it
     * has not yet run.
     */
    private fun postDelayedTracked(block: () -> Unit, delayMs: Long) {
        val r = Runnable { block() }
        pendingRunnables += r
        mainHandler.postDelayed(r, delayMs)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setTheme(R.style.Theme_Pick)

        postInitUiAndLogic()
    }

    override fun onStart() {
        super.onStart()
        val bg = findViewById<ImageView>(R.id.animated_header).background
        (bg as? AnimationDrawable)?.start()
    }

    override fun onStop() {
        super.onStop()
        val bg = findViewById<ImageView>(R.id.animated_header).background
        (bg as? AnimationDrawable)?.stop()
    }

    private fun postInitUiAndLogic() {
        // May be null; in that case views and sprites are still set up, but no ticket data is
        // shown and no timer is created.
        val currentData = CurrentData.get()

        val bg = findViewById<ImageView>(R.id.animated_header).background
        (bg as? AnimationDrawable)?.start()


        findViewById<TextView>(R.id.device_id).text =
            DeviceIdentification.getMacLikeId(this) + " | " + Version.version

        ticket = findViewById(R.id.ticket)
        jackpotPopup = findViewById(R.id.jackpot_popup)
        ticketSnapshot = findViewById(R.id.ticket_snapshot)
        ticketSnapshot.alpha = 0f
        // Scale the 1920x1080 layout to fit the screen
        val rootLayout = findViewById<FrameLayout>(R.id.root_view)
        val metrics = resources.displayMetrics
        // Uniform scale that fits the 1920x1080 design inside the screen without distortion;
        // 1280x720 gives min(0.667, 0.667) = 0.667, while 2400x1080 gives min(1.25, 1.0) = 1.0. A
        // pivot at 0,0 keeps the scaled layout anchored at the top-left.
        val scale = min(metrics.widthPixels / 1920f, metrics.heightPixels / 1080f)
        rootLayout.scaleX = scale
        rootLayout.scaleY = scale
        rootLayout.pivotX = 0f
        rootLayout.pivotY = 0f

        // Ten sprites, matching the ten digits from shuffledResults and the index 9 that
        // onAnimationCycleEnd treats as the last one.
        val ids = listOf(
            R.id.sprite1, R.id.sprite2, R.id.sprite3,
            R.id.sprite4, R.id.sprite5, R.id.sprite6,
            R.id.sprite7, R.id.sprite8, R.id.sprite9,
            R.id.sprite10
        )

        // The activity is passed as the listener, so each sprite's cycle end calls
        // onAnimationCycleEnd.
        spriteHolders.addAll(FlasksInitializer.init(this, ids, this))

        // Each step writes one value into the ticket, 1200 ms apart; the animator's currentIndex
        // also decides which sprites may stop spinning.
        resultAnimator = ResultAnimator(
            onStep = { index, value ->
                ticket.applyResult(index, value)
            },
            stepDelayMs = 1200L
        )

        val progressView: View = ticket.getProgressView()
        val timeText: TextView = ticket.getTimeText()

        if (currentData == null) return

        val timeSec = currentData.optLong("time", 120)
        val intervalSec = currentData.optLong("interval", 120)
        // Both values come in seconds; the default 120 becomes 120000 ms.
        val timeMs = timeSec * 1000L
        val intervalMs = intervalSec * 1000L

        val ticketData = TicketParser.parse(currentData)
        val jackpotsList = JackpotsParser.parseJackpots(currentData)
        ticket.setData(ticketData)
        ticket.setJackpots(jackpotsList, timeMs)

        // The trailing lambda marks time as over, then fetches the result off the timer callback
        // inside the lifecycle scope.
        timer = Timer(progressView, timeText, intervalMs, timeMs) {
            isTimeOver = true

            lifecycleScope.launch {
                val cookie = Cookies.get(applicationContext)
                val resultStr = fetchResult(cookie)
                // A result such as "3-7-1" becomes [3, 7, 1]; non-numeric pieces are dropped, and
                // a null result falls back to a random order of 0..9.
                results = resultStr?.split("-")?.mapNotNull { it.toIntOrNull() }
                    ?: shuffledResults()
                resultAnimator.start(results)
            }
        }
        timer.start()
    }

    /**
     * Every digit 0..9 appears exactly once, in random order.
     */
    fun shuffledResults(): List<Int> {
        return (0..9).shuffled()
    }

    override fun onAnimationCycleEnd(view: SpriteSheetView) {
        val holder = spriteHolders.find { it.view == view } ?: return
        val index = holder.resultIndex
        when (view.type) {
            AnimationType.RANDOM -> {
                // A sprite stops on its digit only after time is over and the animator has stepped
                // past its index; with currentIndex 3, indices 0 to 2 pause on their results and
                // the rest keep spinning.
                if (isTimeOver && index < resultAnimator.currentIndex) {
                    val res = results[index]
                    SpriteController.startPause(view, res)
                } else {
                    SpriteController.startRandom(view)
                }
            }

            AnimationType.PAUSE -> {
                view.stopAnimation()
                // Only index 9 schedules the end of the round, so the popup and processFinish run
                // once per round, 5 seconds after the last pause.
                if (index == 9) {
                    postDelayedTracked({
                        if (jackpotSum > 0) {
                            jackpotPopup.show(jackpotSum)
                        }
                        processFinish()
                    }, 5_000)
                }
            }

            AnimationType.FIN -> {
                // After the finishing animation, the sprite goes back to random spinning for the
                // new round.
                SpriteController.startRandom(view)
            }
        }
    }

    fun processFinish() {

        // Freezes the ticket's current look into the overlay image, which TicketFlyAnimator later
        // moves while the real ticket is refilled.
        ticketSnapshot.showSnapshotOf(ticket)

        postDelayedTracked({
            triggerFinishAnimation()
        }, 5_000)
    }

    fun triggerFinishAnimation() {
        lifecycleScope.launch {

            // The fetch runs on the IO dispatcher with a 10-second limit. Cancellation is rethrown
            // so the coroutine still stops with the lifecycle, and other errors are logged and
            // treated as no result.
            val result = try {
                withTimeout(10_000) {
                    withContext(Dispatchers.IO) {
                        HTTPController.fetchCurrentData(Cookies.get(applicationContext))
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Log.w("Splash", "fetch failed: ${t.message}", t)
                null
            }

            // Only a 2xx response with a non-empty body that parses as JSON replaces CurrentData;
            // otherwise the previous data stays and is reused below.
            if (result != null && result.code in 200..299 && !result.body.isNullOrEmpty()) {
                runCatching {
                    JSONObject(result.body)
                }.onSuccess { j ->
                    CurrentData.set(j)
                }.onFailure { e ->
                    Log.w("Splash", "JSON parse failed: ${e.message}", e)
                }
            } else if (result != null) {
                Log.w("Splash", "data FAILED code=${result.code} body=${result.body}")
            }

            // Stops only if no round data has ever been stored.
            val safeJson = CurrentData.get() ?: run {
                Log.w("Splash", "CurrentData is null, aborting finish animation")
                return@launch
            }
            runCatching {
                // Negative values are clamped: time to 0 and interval to at least 1 second, so an
                // interval of -5 becomes 1000 ms.
                val timeMs = safeJson.optLong("time", 120).coerceAtLeast(0L) * 1000L
                val intervalMs = safeJson.optLong("interval", 120).coerceAtLeast(1L) * 1000L
                ticket.clear()
                val newTicketData = TicketParser.parse(safeJson)

                // A jackpot parse failure does not stop the ticket update; an empty list is used
                // instead.
                val newJackpots = runCatching { JackpotsParser.parseJackpots(safeJson) }
                    .onFailure { e ->
                        Log.w("Splash", "Jackpots parse failed: ${e.message}", e)
                    }
                    .getOrElse { emptyList() }
                ticket.setJackpots(newJackpots,timeMs)

                ticket.setData(newTicketData)
                ticket.animateMask()
                resetTimer(timeMs, intervalMs)
                jackpotSum = 0.0

                // Once the snapshot animation ends, every sprite plays its finishing animation on
                // the digit from the round just ended; an index with no result uses 0.
                TicketFlyAnimator.animate(ticketSnapshot) {
                    for (sprite in spriteHolders) {
                        val index = sprite.resultIndex
                        val resultValue = results.getOrNull(index)
                        if (resultValue != null) {
                            SpriteController.startFin(sprite.view, resultValue)
                        } else {
                            Log.w("Splash", "Missing result for index=$index, results.size=${results.size}")
                            SpriteController.startFin(sprite.view, 0)
                        }
                    }
                }
            }.onFailure { e ->
                Log.e("Splash", "UI update failed: ${e.message}", e)
            }
        }
    }

    /**
     * Clearing isTimeOver and rewinding the animator comes before restarting the timer, so sprites
     * go back to random spinning and reveals restart from index 0.
     */
    private fun resetTimer(currentTime: Long, interval: Long) {
        isTimeOver = false
        timer.resetToFull()
        resultAnimator.reset()
        timer.setInterval(interval)
        timer.setCurrent(currentTime)
        timer.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is never created when CurrentData was null at startup.
        if (::timer.isInitialized) {
            timer.stop()
        }
        pendingRunnables.forEach { mainHandler.removeCallbacks(it) }
        spriteHolders.forEach { it.view.stopAnimation() }
        SpriteSheetManager.clear()
    }


    /**
     * Fields keep the defaults -1, -1 and "" when keys are missing.
     */
    data class ParsedCurrent(
        val time: Int,
        val interval: Int,
        val result: String
    )

    /**
     * Returns null when safeJsonObject yields no object for the body.
     */
    private fun parseCurrent(body: String?): ParsedCurrent? {
        val root = HTTPController.safeJsonObject(body) ?: return null
        val time = root.optInt("time", -1)
        val interval = root.optInt("interval", -1)
        val result = root.optString("result", "")
        return ParsedCurrent(
            time = time,
            interval = interval,
            result = result
        )
    }


    // Polls the current data every second until a result other than "99" arrives
    // with more than 5 seconds left, then prepares the jackpot popup.
    suspend fun fetchResult(cookie: String?): String? {
        // Holds the last non-blank result other than "99"; it is returned even when polling ends
        // on an error, or null if none was seen.
        var lastResult: String? = null

        while (true) {
            val probe = HTTPController.fetchCurrentData(cookie)

            // A non-2xx status or an unparseable body ends polling with whatever has been seen so
            // far.
            if (probe.code !in 200..299) break

            val parsed = parseCurrent(probe.body)
                ?: break

            if (parsed.result.isNotBlank() && parsed.result != "99") {
                lastResult = parsed.result
            }

            if (parsed.result == "99") {
                delay(1000)
                continue
            }

            // With time 6 the jackpots are handled and polling ends; with time 3 the loop waits a
            // second and polls again.
            if (parsed.time > 5) {
                val body = probe.body ?: break
                val json = JSONObject(body)

                val jackpots = JackpotsParser.parseJackpots(json, false)

                if (jackpots.isNotEmpty()) {
                    jackpotPopup.setPrecision(jackpots[0].precision)

                    // Only positive amounts count: jackpots of 10.0, 0.0 and 5.5 give a total of
                    // 15.5, and only the first and third update the ticket.
                    val positiveJackpots = jackpots.filter { (it.jackpotSum ?: 0.0) > 0.0 }
                    val totalSum = positiveJackpots.sumOf { it.jackpotSum ?: 0.0 }
                    for (jp in positiveJackpots) {
                        ticket.updateJackpot(jp.type, jp, 14_000)
                    }

                    if (totalSum > 0.0) {
                        jackpotPopup.prepare()
                        jackpotPopup.setSymbol(jackpots[0].currencySymbol)
                        // Receipts are taken from all jackpots, not only positive ones; nulls are
                        // dropped and duplicates collapse in the set.
                        jackpotPopup.setIds(jackpots.mapNotNull { it.receipt }.toSet())
                        jackpotSum = totalSum
                    }
                }
                break
            }

            delay(1000)
        }

        return lastResult
    }
}
