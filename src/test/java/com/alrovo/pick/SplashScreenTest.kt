/*
 * Runs SplashScreenActivity against one MockWebServer that answers the release lookup,
 * configuration, sign-in and current-data paths, and checks that the splash reaches MainActivity.
 * serve sets up the answers, points all three service properties at the server and resets the
 * shared singletons. startSplash then waits for the hand-over and checks what was stored. A config
 * status of 200 or 500 picks between options read from the config URL and the defaults.
 */
package com.alrovo.pick

import android.content.Context
import com.alrovo.pick.logic.Configuration
import com.alrovo.pick.logic.Cookies
import com.alrovo.pick.logic.CurrentData
import com.alrovo.pick.logic.SpriteSheetManager
import com.alrovo.pick.model.GameOptions
import com.alrovo.pick.model.Logo
import com.alrovo.pick.model.Skin
import com.alrovo.pick.stubs.BackendStub
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val data = currentData(tir = "555001", time = 40)
    private val server = MockWebServer()

    private fun serve(configCode: Int) {
        // The query sets login tv1, password secret, skin yellow, logo trylotto and game_id 7,
        // which the first test expects back as GameOptions(YELLOW, TRY_LOTTO, 7).
        val url = "https://play.invalid/pick?login=tv1&password=secret&skin=yellow&logo=trylotto&game_id=7"
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/repos/alrovo/pick/releases/tags/latest" -> MockResponse().setBody(JSONObject().put("assets",
                    JSONArray().put(JSONObject().put("name", "version.json").put("url", server.url("/v")))).toString())
                "/v" -> MockResponse().setBody(JSONObject().put("versionCode", 12).put("versionName", "1.0.2")
                    .put("apkUrl", "x/pick.apk").put("sha256", "00").toString())
                "/tvbox/api/v1/conf/getConfig" -> MockResponse().setResponseCode(configCode).setBody(JSONObject()
                    .put("payload", BackendStub.encodePayload(JSONObject().put("URL", url).toString())).toString())
                "/node/api/v1/auth/signin" -> MockResponse().addHeader("Set-Cookie", "s=1; Path=/").addHeader("Set-Cookie", "u=2")
                "/node/api/v1/pick/currentData" -> MockResponse().setBody(data.toString())
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        val base = server.url("/").toString().trimEnd('/')
        // All three service bases point at the same server, and only the request paths tell the
        // services apart.
        listOf("pick.release.url", "pick.config.url", "pick.backend.url").forEach { System.setProperty(it, base) }
        prepareDisplay(context)
        // Options, sheets and cookies are reset so that a previous test's state cannot satisfy
        // this test's checks.
        Configuration.options = Configuration.defaultOptions
        SpriteSheetManager.clear()
        Cookies.clear(context)
    }

    @After
    fun stop() {
        server.shutdown()
        listOf("pick.release.url", "pick.config.url", "pick.backend.url").forEach { System.clearProperty(it) }
    }

    private fun startSplash(): String {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // The splash finishes only right after starting MainActivity, so this waits for the whole
        // sequence.
        idleUntil(stepMs = 20) { splash.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(data.toString(), CurrentData.get().toString())
        // A loaded fin sheet shows that the preload step ran.
        assertNotNull(SpriteSheetManager.get(R.raw.spritesheet_fin_9))
        // !! throws if sign-in saved no cookie.
        return Cookies.get(context)!!
    }

    @Test
    fun theStartConnectsTheAppAndOpensTheDrawScreen() {
        serve(200)
        // The two Set-Cookie headers are joined with "; " and their Path attribute is dropped.
        assertEquals("s=1; u=2", startSplash())
        assertEquals(GameOptions(Skin.YELLOW, Logo.TRY_LOTTO, 7), Configuration.options)
        // Walks the recorded requests in arrival order up to the sign-in; takeRequest would block
        // if none were left.
        val signIn = generateSequence { server.takeRequest() }.first { it.path!!.endsWith("signin") }
        // The body holds the login from the config URL and the password as BackendStub.md5Hex of
        // the plain text.
        assertEquals(JSONObject().put("login", "tv1").put("password", BackendStub.md5Hex("secret")).toString(), signIn.body.readUtf8())
    }

    @Test
    fun aFailedConfigLeavesTheDefaultsAndStillReachesTheDrawScreen() {
        serve(500)
        startSplash()
        assertEquals(Configuration.defaultOptions, Configuration.options)
        val signIn = generateSequence { server.takeRequest() }.first { it.path!!.endsWith("signin") }
        // With the config refused, the login comes from Configuration.defaultUser.
        assertEquals(Configuration.defaultUser.login, JSONObject(signIn.body.readUtf8()).getString("login"))
    }
}
