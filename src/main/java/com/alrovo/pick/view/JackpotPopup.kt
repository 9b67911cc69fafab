/*
 * Overlay that plays the bundled jp video muted with ExoPlayer, then fades in a formatted money
 * amount and a row of id labels once playback actually starts. The player is built once in init
 * and the view owns it until detach, which removes the listener and releases it. After detach,
 * prepare and show return early and attaching again does not rebuild the player. The expected
 * order is setPrecision, setSymbol and setIds, then prepare, then show. Reaching the ended state
 * or a playback error hides the view. The error path also removes the media item, which prepare
 * puts back.
 */
package com.alrovo.pick.view

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.alrovo.pick.R
import com.alrovo.pick.logic.MoneyFormatter

class JackpotPopup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Null after detach; every public use checks it and returns early.
     */
    private var exo: ExoPlayer? = null
    private var playerListener: Player.Listener? = null
    private var precision: Int = 2
    private var symbol: String = "$"

    private val playerViewExo: PlayerView
    private val textView: TextView
    private val idsLayout: LinearLayout

    init {
        LayoutInflater.from(context).inflate(R.layout.jackpot_popup, this, true)

        playerViewExo = findViewById(R.id.jackpot_popup_player)
        textView = findViewById(R.id.jackpot_popup_text)
        idsLayout = findViewById(R.id.jackpot_ids)

        // defaults
        textView.alpha = 0f
        // The texts stay invisible until startFadeIns runs.
        idsLayout.alpha = 0f

        setupExo()
    }

    private fun setupExo() {
        // Refers to the raw resource by its id inside this app's package.
        val uri = Uri.parse("android.resource://${context.packageName}/${R.raw.jp}")
        val p = ExoPlayer.Builder(context).build()
        playerViewExo.player = p

        p.setMediaItem(MediaItem.fromUri(uri))
        p.volume = 0f // start muted
        p.repeatMode = Player.REPEAT_MODE_OFF
        // Playback does not begin until show sets playWhenReady.
        p.playWhenReady = false

        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) hide()
            }

            override fun onPlayerError(error: PlaybackException) {
                // After the error, the player is stopped, emptied and detached from the view. The
                // next prepare reloads the item and reattaches the view.
                hide()
                p.stop()
                p.clearMediaItems()
                playerViewExo.player = null
            }
        }
        p.addListener(listener)

        playerListener = listener
        exo = p
    }

    fun prepare() {
        val p = exo ?: return

        // An empty playlist only happens after the error path, so this restores the same resource
        // before preparing.
        if (p.mediaItemCount == 0) {
            val uri = Uri.parse("android.resource://${context.packageName}/${R.raw.jp}")
            p.setMediaItem(MediaItem.fromUri(uri))
            playerViewExo.player = p
        }

        p.prepare()
    }

    fun show(value: Double) {
        val p = exo ?: return
        visibility = View.VISIBLE

        textView.text = MoneyFormatter.format(value, precision, symbol)

        // A finished run is rewound so that a second show replays from the start.
        if (p.playbackState == Player.STATE_ENDED) {
            p.seekTo(0)
        }

        // Start texts when video actually starts
        if (p.isPlaying) {
            startFadeIns()
            return
        } else {
            // A one-shot listener: it removes itself after the first trigger. Two callbacks are
            // watched because either may be the first to report that playback has started.
            val l = object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (isPlaying) {
                        startFadeIns()
                        p.removeListener(this)
                    }
                }

                override fun onPlaybackStateChanged(state: Int) {
                    // fallback in case isPlaying isn't updated as expected
                    if (state == Player.STATE_READY && p.playWhenReady) {
                        startFadeIns()
                        p.removeListener(this)
                    }
                }
            }
            p.addListener(l)
        }
        // Set only after the listener is registered, so the transition into playing cannot be
        // missed.
        p.playWhenReady = true
        p.play()
    }

    private fun startFadeIns() {
        // ensure start alpha at 0
        textView.alpha = 0f
        idsLayout.alpha = 0f

        // Both fades use the same delay and duration, so the amount and the ids appear together.
        textView.animate()
            .alpha(1f)
            .setStartDelay(500)
            .setDuration(500)
            .start()

        idsLayout.animate()
            .alpha(1f)
            .setStartDelay(500)
            .setDuration(500)
            .start()
    }

    fun setPrecision(precision: Int) {
        this.precision = precision
    }

    fun setSymbol(symbol: String) {
        this.symbol = symbol
    }

    fun setIds(ids: Set<Int>) {
        // Old labels are removed and clearIds resets the row alpha to 0. If ids are set after the
        // fade-in, they stay invisible until the next show.
        clearIds()

        for (id in ids) {
            TextView(context).apply {
                text = "#$id"
                typeface = ResourcesCompat.getFont(context, R.font.montserrat)
                setTextColor(resources.getColor(android.R.color.black, null))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 27f)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Weight 1 shares the row's spare width equally among the labels, with a 4 px
                    // gap on the right of each.
                    weight = 1f
                    setMargins(0, 0, 4, 0)
                }
                gravity = Gravity.CENTER
                idsLayout.addView(this)
            }
        }
    }

    /**
     * The player is left untouched; show rewinds it if it has ended.
     */
    fun hide() {
        visibility = View.GONE
        textView.alpha = 0f
        clearIds()
    }

    private fun clearIds() {
        idsLayout.alpha = 0f
        idsLayout.removeAllViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    /**
     * Releases the player so it holds no resources after the view leaves the window. Because exo
     * becomes null, this view cannot play again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        val p = exo
        if (p != null) {
            playerListener?.let { p.removeListener(it) }
            p.release()
        }

        playerListener = null
        exo = null
    }
}
