// Stand-in for the game backend: the device config host (conf/getConfig) and the game API host
// (auth/signin, pick/currentData), both served from one local MockWebServer on 127.0.0.1.
// Rounds run on its own clock from its start; draws are random, jackpots grow and fall.
package com.alrovo.pick.stubs

import java.net.InetAddress
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Random
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(
    val login: String = "tv_demo",
    val password: String = "demo-pass",
    val skin: String = "yellow",
    val logo: String = "trylotto",
    val gameId: Int = 7,
    val roundSeconds: Int = 20,
    val drawSeconds: Int = 3,
    val currencySymbol: String = "$",
    val precision: Int = 2,
) : AutoCloseable {

    /** Where the clock stands: draws already made, seconds left in the countdown, drawing or not. */
    data class Phase(val drawsDone: Int, val time: Int, val drawing: Boolean)

    private class Draw(val id: Long, val digits: String, val atMs: Long, val jackpot: String?, val sum: Double, val receipt: Int)

    private val random = Random()
    private val tokens = SecureRandom()
    private val startMs = System.currentTimeMillis()
    private val cycleMs = (roundSeconds + drawSeconds) * 1000L
    private val sessions = mutableSetOf<String>()
    private val seeds = linkedMapOf("BIG" to 1000.0, "SUPER" to 5000.0, "MEGA" to 20000.0)
    private val coefs = linkedMapOf(
        "pick1" to 9, "pick2" to 90, "pick3" to 900, "pick4" to 9000, "tripleta" to 800,
        "pick_even" to 2, "pick_draw" to 5, "pick-1st" to 3, "pick-2nd" to 4, "pick-3rd" to 5,
    )
    // Three seeded history draws (before the start), then the draws this run makes.
    private val draws = MutableList(3) { i -> Draw(FIRST_TIR - 3 + i, digits(), -(3 - i) * cycleMs, null, 0.0, 0) }

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@BackendStub) { answer(request) }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    val url: String = "http://127.0.0.1:${server.port}"

    override fun close() = server.shutdown()

    private fun answer(r: RecordedRequest): MockResponse {
        if (r.method != "POST") return json(404, JSONObject().put("error", "not found"))
        val body = runCatching { JSONObject(r.body.readUtf8()) }.getOrNull()
        return when (r.requestUrl?.encodedPath) {
            "/tvbox/api/v1/conf/getConfig" -> config(body)
            "/node/api/v1/auth/signin" -> signIn(body)
            "/node/api/v1/pick/currentData" -> currentData(body, r.getHeader("Cookie"))
            else -> json(404, JSONObject().put("error", "not found"))
        }
    }

    private fun config(body: JSONObject?): MockResponse {
        val mac = body?.optString("mac").orEmpty()
        if (mac.isBlank()) return json(400, JSONObject().put("error", "mac required"))
        val query = listOf("login" to login, "password" to password, "skin" to skin, "logo" to logo, "game_id" to "$gameId")
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val conf = JSONObject()
            .put("name_device", "TV-$mac")
            .put("videoTypes", "mp4")
            .put("appDataFile", "pick-data.json")
            .put("URL", "https://play.invalid/pick?$query")
        return json(200, JSONObject().put("payload", encodePayload(conf.toString())))
    }

    private fun signIn(body: JSONObject?): MockResponse {
        if (body == null || body.optString("login") != login || body.optString("password") != md5Hex(password)) {
            return json(401, JSONObject().put("ok", false).put("error", "bad credentials"))
        }
        val session = ByteArray(16).also(tokens::nextBytes).joinToString("") { "%02x".format(it) }
        sessions += session
        return json(200, JSONObject().put("ok", true))
            .addHeader("Set-Cookie", "session=$session; Path=/; HttpOnly")
            .addHeader("Set-Cookie", "uid=${md5Hex(login).take(12)}; Path=/")
    }

    private fun currentData(body: JSONObject?, cookie: String?): MockResponse {
        val session = cookie?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("session=") }?.substringAfter('=')
        if (session == null || session !in sessions) return json(401, JSONObject().put("error", "not signed in"))
        if (body == null || body.optInt("game_id", -1) != gameId) return json(400, JSONObject().put("error", "unknown game_id"))

        val now = System.currentTimeMillis() - startMs
        val phase = phaseAt(now, roundSeconds, drawSeconds)
        while (draws.size - 3 < phase.drawsDone) makeDraw(draws.size - 2)
        val last = draws.last()

        val jackpots = JSONObject()
        for (name in seeds.keys) {
            val jp = JSONObject()
                .put("currency", "USD").put("currency_symbol", currencySymbol).put("precision", precision)
                .put("current_accumulation", accumulation(name, now))
            if (last.jackpot == name) jp.put("jackpot_sum", last.sum).put("receipt", last.receipt)
            jackpots.put(name, jp)
        }
        val events = JSONArray(draws.takeLast(3).reversed().map {
            JSONObject().put("public_id", it.id.toString()).put("event_result", it.digits)
        })
        return json(200, JSONObject()
            .put("time", phase.time)
            .put("interval", roundSeconds)
            .put("result", if (phase.drawing) "99" else last.digits)
            .put("next_tir", (last.id + 1).toString())
            .put("additional_data", JSONObject().put("coefs", JSONObject().apply {
                coefs.forEach { (k, m) -> put(k, JSONObject().put("multiplier", m)) }
            }))
            .put("last_events", events)
            .put("jackpots", jackpots))
    }

    /** Draw number [n] (1 = first of this run) at the end of round n-1; BIG falls on the first. */
    private fun makeDraw(n: Int) {
        val at = n * cycleMs
        val falls = if (n == 1) "BIG" else null
        val sum = falls?.let { accumulation(it, at) } ?: 0.0
        draws += Draw(FIRST_TIR + n - 1, digits(), at, falls, sum, if (falls != null) 100_000 + random.nextInt(900_000) else 0)
    }

    /** A jackpot grows by seed/1000 a second from its seed, restarting when it last fell. */
    private fun accumulation(name: String, atMs: Long): Double {
        val seed = seeds.getValue(name)
        val since = draws.lastOrNull { it.jackpot == name && it.atMs <= atMs }?.atMs ?: 0L
        val scale = Math.pow(10.0, precision.toDouble())
        return Math.round((seed + seed / 1000 * (atMs - since) / 1000.0) * scale) / scale
    }

    private fun digits() = (1..10).joinToString("-") { random.nextInt(10).toString() }

    private fun json(code: Int, o: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

    companion object {
        const val FIRST_TIR = 100235L
        const val XOR_KEY = "PAYLOAD_XOR_KEY_PLACEHOLDER"

        /** Pure: the phase [elapsedMs] after start. Countdown roundSeconds..1, then drawSeconds at 0 drawing. */
        fun phaseAt(elapsedMs: Long, roundSeconds: Int, drawSeconds: Int): Phase {
            val cycle = (roundSeconds + drawSeconds) * 1000L
            val left = roundSeconds * 1000L - elapsedMs % cycle
            val done = (elapsedMs / cycle).toInt()
            return if (left > 0) Phase(done, ((left + 999) / 1000).toInt(), false) else Phase(done, 0, true)
        }

        /** The inverse of HTTPController.decodePayload: Base64(JSON), XOR with the key cycling, Base64 again. */
        fun encodePayload(json: String): String {
            val inner = Base64.getEncoder().encode(json.toByteArray(Charsets.UTF_8))
            val key = XOR_KEY.toByteArray()
            return Base64.getEncoder().encodeToString(ByteArray(inner.size) { i -> (inner[i].toInt() xor key[i % key.size].toInt()).toByte() })
        }

        fun md5Hex(s: String): String =
            MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
