/*
 * Runs Updater against a MockWebServer standing in for the release host. The server is reached
 * through the pick.release.url system property, which setUp sets once the server runs and tearDown
 * clears. The tag lookup lists whatever the test has put into assets, each with a URL back to this
 * server. Every requested path is recorded, so a test can tell whether an APK was fetched. Tests
 * read back the outcome, the event stream, the intent Robolectric recorded and the files in the
 * cache.
 */
package com.alrovo.pick.update

import android.content.Intent
import android.provider.Settings
import com.alrovo.pick.update.Updater.UpdateEvent
import com.alrovo.pick.update.Updater.UpdateOutcome
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val assets = mutableMapOf<String, ByteArray>()
    private val asked = mutableListOf<String>()
    private val apk = ByteArray(5000) { it.toByte() }

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(r: RecordedRequest): MockResponse {
                // The dispatcher runs on the server's threads, so the shared list is appended
                // under its lock.
                val p = r.path!!.also { synchronized(asked) { asked += it } }
                if (p == "/repos/o/r/releases/tags/t") return MockResponse().setBody(JSONObject().put("assets",
                    JSONArray(assets.keys.map { JSONObject().put("name", it).put("url", server.url("/a/$it")) })).toString())
                return assets[p.removePrefix("/a/")]?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        System.setProperty("pick.release.url", server.url("/").toString().trimEnd('/'))
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
    }

    @After fun tearDown() {
        server.shutdown()
        System.clearProperty("pick.release.url")
    }

    /**
     * The default sha is the lowercase hex SHA-256 of the 5000 APK bytes, 64 characters long.
     */
    private fun release(code: Int, sha: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }) {
        assets["pick-$code.apk"] = apk
        // The apkUrl host ends in .invalid and never resolves, so a passing run means the APK came
        // from this server's asset list.
        assets["version.json"] = JSONObject().put("versionCode", code).put("versionName", "1.0.$code")
            .put("apkUrl", "https://x.invalid/pick-$code.apk").put("sha256", sha).toString().toByteArray()
    }

    /**
     * Only tag t is served; any other tag gets a 404 from the dispatcher.
     */
    private fun check(tag: String = "t", events: MutableList<UpdateEvent> = mutableListOf()) =
        runBlocking { Updater.configure("o", "r", tag, null).checkAndUpdate(ctx) { events += it } }

    @Test fun newerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() {
        release(13)
        val events = mutableListOf<UpdateEvent>()
        assertEquals(UpdateOutcome.Started, check(events = events))
        assertEquals(UpdateEvent.DownloadStarted, events.first())
        val pct = events.filterIsInstance<UpdateEvent.DownloadProgress>().map { it.percent }
        // Progress percents must never fall and must end at 100.
        assertEquals(pct.sorted(), pct)
        assertEquals(100, pct.last())
        assertEquals(listOf(UpdateEvent.Verifying, UpdateEvent.Installing), events.takeLast(2))
        // The installer intent opens a content URI of the app's provider with read permission
        // granted, and reading it gives back the same bytes.
        val i = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content", i.data!!.scheme)
        assertEquals("com.alrovo.pick.provider", i.data!!.authority)
        assertNotEquals(0, i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk, ctx.contentResolver.openInputStream(i.data!!)!!.use { it.readBytes() })

        // A version file may name the APK instead of giving its URL.
        assets["version.json"] = JSONObject(String(assets["version.json"]!!)).apply { remove("apkUrl") }
            .put("apkName", "pick-13.apk").toString().toByteArray()
        assertEquals(UpdateOutcome.Started, check())
    }

    @Test fun sameVersionNoPermissionBadDigestAndMissingReleaseStopTheUpdate() {
        release(12)
        // Code 12 gives NoUpdate where 13 goes ahead, so 12 counts as not newer here.
        assertEquals(UpdateOutcome.NoUpdate, check())
        release(13)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(UpdateOutcome.PendingUserAction, check())
        val i = shadowOf(ctx).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.action)
        assertEquals("package:com.alrovo.pick", i.dataString)
        // Neither the NoUpdate run nor the permission run requested an APK.
        assertTrue(asked.none { it.endsWith(".apk") })

        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        release(13, "00".repeat(32))
        assertEquals(UpdateOutcome.Failed("SHA-256 mismatch"), check())
        // A digest mismatch leaves no update.apk in the cache and starts no activity.
        assertFalse(File(ctx.cacheDir, "update.apk").exists())
        assertNull(shadowOf(ctx).nextStartedActivity)

        assets.remove("version.json")
        assertEquals(UpdateOutcome.Failed("version.json asset not found"), check())
        // With version.json removed the check fails on the asset; an unknown tag fails earlier, on
        // the release.
        assertEquals(UpdateOutcome.Failed("release not found"), check(tag = "gone"))
    }

    @Test fun cleanupRemovesOnlyApksOlderThanTheCutoff() {
        // Files are 25 hours old against a 24-hour cutoff: only the old .apk goes, while the new
        // .apk and the old .txt stay.
        val old = System.currentTimeMillis() - 25 * 3_600_000L
        val files = listOf("old.apk", "new.apk", "old.txt").map { File(ctx.cacheDir, it).apply { writeText("x") } }
        files[0].setLastModified(old)
        files[2].setLastModified(old)
        Updater.cleanupOldApks(ctx, 24)
        assertEquals(listOf(false, true, true), files.map { it.exists() })
    }
}
