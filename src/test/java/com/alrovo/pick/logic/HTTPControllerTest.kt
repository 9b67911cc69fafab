/*
 * Tests HTTPController's three calls against a MockWebServer whose URL is placed in
 * pick.backend.url and pick.config.url before each test. getConfig is fed a payload built with
 * BackendStub.encodePayload and must read login, password and options from its URL query. signIn
 * must hash the password and join cookies. fetchCurrentDataUntilSafe must poll past early answers.
 * Answers are queued in order, and tearDown resets Configuration.options because one test changes
 * it.
 */
package com.alrovo.pick.logic

import com.alrovo.pick.model.GameOptions
import com.alrovo.pick.model.Logo
import com.alrovo.pick.model.Skin
import com.alrovo.pick.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HTTPControllerTest {
    private val server = MockWebServer()

    @Before fun setUp() {
        server.start()
        point(server)
    }

    @After fun tearDown() {
        server.shutdown()
        System.clearProperty("pick.backend.url")
        System.clearProperty("pick.config.url")
        Configuration.options = Configuration.defaultOptions
    }

    private fun point(s: MockWebServer) = s.url("/").toString().trimEnd('/').let {
        System.setProperty("pick.backend.url", it)
        System.setProperty("pick.config.url", it)
    }

    private fun answer(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun config(query: String): HTTPController.Config {
        val conf = JSONObject().put("name_device", "TV").put("URL", "https://play.invalid/pick?$query")
        answer(JSONObject().put("payload", BackendStub.encodePayload(conf.toString())).toString())
        return runBlocking { HTTPController.getConfig("aa:bb") }!!
    }

    @Test fun getConfigTakesLoginPasswordAndOptionsFromTheUrlElseDefaults() {
        val c = config("login=tv&password=pw&skin=Yellow&logo=none&game_id=42")
        assertEquals(listOf("tv", "pw"), listOf(c.login, c.password))
        assertEquals(GameOptions(Skin.YELLOW, Logo.NONE, 42), c.gameOptions)
        // An unknown logo and a non-numeric game_id give the whole default GameOptions, skin
        // included.
        assertEquals(Configuration.defaultOptions, config("logo=pink&game_id=x").gameOptions)
    }

    @Test fun signInSendsMd5AndJoinsCookiesAndARefusedConnectionIsNegative() {
        // The Path and HttpOnly attributes must be dropped and the pairs joined with "; ".
        server.enqueue(MockResponse().addHeader("Set-Cookie", "a=1; Path=/").addHeader("Set-Cookie", "b=2; HttpOnly").setBody("{}"))
        val r = runBlocking { HTTPController.signIn("tv", "password") }
        assertEquals("a=1; b=2", r.cookieHeader)
        val sent = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("5f933566e6a228758725650790720349", sent.getString("password"))

        // A server started and shut down at once leaves a port with no listener, so the connection
        // is refused; signIn reports that as a negative code instead of throwing.
        point(MockWebServer().apply { start(); shutdown() })
        assertTrue(runBlocking { HTTPController.signIn("tv", "password") }.code < 0)
    }

    @Test fun currentDataPollsUntilSafeWithGameIdAndCookieAndGivesNullOnAnError() {
        Configuration.options = GameOptions(Skin.WHITE, Logo.NONE, 42)
        // The first two answers are passed over, "99" with 30 s and "1-2" with 3 s, and only the
        // third, "1-2-3" with 40 s, is returned.
        answer("""{"time":30,"result":"99"}""")
        answer("""{"time":3,"result":"1-2"}""")
        answer("""{"time":40,"result":"1-2-3"}""")
        assertEquals("1-2-3", runBlocking { HTTPController.fetchCurrentDataUntilSafe("a=1; b=2") }!!.getString("result"))
        // Each of the three polls must carry the game_id from the options and the given cookie
        // header.
        repeat(3) {
            val req = server.takeRequest()
            assertEquals(42, JSONObject(req.body.readUtf8()).getInt("game_id"))
            assertEquals("a=1; b=2", req.getHeader("Cookie"))
        }
        // A 500 answer ends the polling with null rather than an exception.
        answer("{}", 500)
        assertNull(runBlocking { HTTPController.fetchCurrentDataUntilSafe("a=1") })
    }
}
