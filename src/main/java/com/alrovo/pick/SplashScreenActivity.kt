/*
 * Runs the app's start sequence once, when the activity is created. It removes stale update files,
 * checks for an update and may start one, then fetches the device configuration, signs in,
 * preloads sprite sheets and fetches the current round before handing over to MainActivity. The
 * steps run in order inside one coroutine, so later steps rely on what earlier ones stored in
 * Configuration, Cookies and SpriteSheetManager. Every step reports through show, and update
 * events reach the same status text through describe.
 */
package com.alrovo.pick

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.alrovo.pick.debug.DeviceIdentification
import com.alrovo.pick.logic.Configuration
import com.alrovo.pick.logic.Cookies
import com.alrovo.pick.logic.CurrentData
import com.alrovo.pick.logic.HTTPController
import com.alrovo.pick.logic.SpriteSheetManager
import com.alrovo.pick.logic.SpritesheetRes
import com.alrovo.pick.update.Updater
import com.alrovo.pick.update.Updater.UpdateEvent
import com.alrovo.pick.update.Updater.UpdateOutcome
import kotlinx.coroutines.launch

/**
 * The launcher: updates the app, connects it (config, sign-in, current data), loads the sprite sheets, then opens
 * the draw screen. Each step and each failure shows on the status text.
 */
class SplashScreenActivity : ComponentActivity() {

    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        status = findViewById(R.id.status)
        // The sequence runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // before it ends.
        lifecycleScope.launch { connect() }
    }

    private fun show(text: String) {
        status.text = text
    }

    private suspend fun connect() {
        show("Cleaning old updates…")
        Updater.cleanupOldApks(this, Configuration.CLEANUP_APK_HOURS)

        show("Checking for updates…")
        // Progress callbacks are posted to the UI thread before they touch the status view.
        val outcome = Updater.configure(RELEASE_OWNER, RELEASE_REPO, RELEASE_TAG, null)
            .checkAndUpdate(this) { event -> runOnUiThread { show(describe(event)) } }
        // Only Started stops the sequence here; every other outcome, a failed check included, goes
        // on to the configuration step.
        when (outcome) {
            // The installer takes over from here.
            UpdateOutcome.Started -> return show("Installing update…")
            UpdateOutcome.NoUpdate -> show("Up to date")
            UpdateOutcome.PendingUserAction -> show("Update waits for the permission to install")
            is UpdateOutcome.Failed -> show("Update check failed: ${outcome.reason}")
        }

        show("Getting configuration…")
        val config = HTTPController.getConfig(DeviceIdentification.getMacLikeId(this))
        // On a null config the options stay as they were, and sign-in falls back to the default
        // user's login and password.
        if (config != null) Configuration.options = config.gameOptions
        else show("No configuration, default options")

        show("Signing in…")
        val user = Configuration.defaultUser
        val signIn = HTTPController.signIn(config?.login ?: user.login, config?.password ?: user.password)
        // A missing cookie header only shows the failure code; the sequence still continues and
        // later reads whatever Cookies holds.
        signIn.cookieHeader?.let { Cookies.save(this, it) } ?: show("Sign-in failed: ${signIn.code}")

        show("Loading animations…")
        SpriteSheetManager.preloadAllSuspend(this, SpritesheetRes.draft, SpritesheetRes.pause, SpritesheetRes.fin)

        show("Getting current data…")
        // A thrown error and a null answer both end the sequence here with the splash still on
        // screen, so MainActivity never starts without CurrentData set.
        val data = runCatching { HTTPController.fetchCurrentDataUntilSafe(Cookies.get(this)) }
            .getOrElse { return show("No current data: ${it.message}") }
            ?: return show("No current data")
        CurrentData.set(data)
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes the splash, so Back does not return to it.
        finish()
    }

    private fun describe(event: UpdateEvent) = when (event) {
        UpdateEvent.DownloadStarted -> "Downloading update…"
        is UpdateEvent.DownloadProgress -> "Downloading update: ${event.percent}%"
        UpdateEvent.Verifying -> "Verifying update…"
        UpdateEvent.Installing -> "Installing update…"
        is UpdateEvent.Message -> event.text
    }

    /**
     * SplashScreenTest serves the release lookup at /repos/alrovo/pick/releases/tags/latest, the
     * path these three values make.
     */
    companion object {
        // Where the app's own releases are published; the tag always names the current release.
        const val RELEASE_OWNER = "alrovo"
        const val RELEASE_REPO = "pick"
        const val RELEASE_TAG = "latest"
    }
}
