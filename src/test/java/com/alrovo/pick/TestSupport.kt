package com.alrovo.pick

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.Choreographer
import com.alrovo.pick.logic.SpriteSheetManager
import com.alrovo.pick.logic.SpritesheetRes
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Runs the main looper in step with real time until [done] holds. */
fun idleUntil(timeoutMs: Long = 60_000, stepMs: Long = 50, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(2)
    }
}

/** The device the app runs on: a display whose frames come with the clock, and a device id. */
fun prepareDisplay(context: Context) {
    // Frames come with the clock, every 16 ms, as a display's vsync does (else the flasks' endless cycles livelock).
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    // Robolectric hands a vsync to the first Choreographer that claims it: the main thread's comes before ExoPlayer's.
    Choreographer.getInstance()
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6a7b8")
}

/** What the start does before MainActivity: the device prepared and the sprite sheets loaded. */
fun prepareDevice(context: Context) {
    prepareDisplay(context)
    var loaded = false
    SpriteSheetManager.preload(context, SpritesheetRes.draft + SpritesheetRes.pause + SpritesheetRes.fin) { loaded = true }
    idleUntil { loaded }
}

fun jackpot(accumulation: Double, sum: Double? = null, receipt: Int? = null): JSONObject =
    JSONObject().put("currency", "USD").put("currency_symbol", "$").put("precision", 2)
        .put("current_accumulation", accumulation).put("jackpot_sum", sum).put("receipt", receipt)

/** A current-data answer as the backend gives it. */
fun currentData(
    tir: String = "100235", time: Int = 90, result: String = "7-1-8-2-9-3-0-4-6-5",
    big: JSONObject = jackpot(1000.5), interval: Int = 120
): JSONObject {
    val coefs = JSONObject()
    listOf("pick1" to 9, "pick2" to 90, "pick3" to 900, "pick4" to 9000, "tripleta" to 800, "pick_even" to 2,
        "pick_draw" to 5, "pick-1st" to 3, "pick-2nd" to 4, "pick-3rd" to 6)
        .forEach { (k, m) -> coefs.put(k, JSONObject().put("multiplier", m)) }
    val events = JSONArray(listOf(
        JSONObject().put("public_id", "100234").put("event_result", "1-2-3-4-5-6-7-8-9-0"),
        JSONObject().put("public_id", "100233").put("event_result", "0-9-8-7-6-5-4-3-2-1"),
        JSONObject().put("public_id", "100232").put("event_result", "5-5-5-5-5-5-5-5-5-5")))
    return JSONObject().put("time", time).put("interval", interval).put("result", result).put("next_tir", tir)
        .put("additional_data", JSONObject().put("coefs", coefs)).put("last_events", events)
        .put("jackpots", JSONObject().put("BIG", big).put("SUPER", jackpot(5000.0)).put("MEGA", jackpot(20000.25)))
}
