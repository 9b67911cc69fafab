package com.alrovo.pick.logic

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Barra de progreso + temporizador.
 *
 * Barra: se escala usando scaleX (sin layout), con pivot en el borde izquierdo.
 * Tiempo: se actualiza con TextView normal.
 */
class Timer(
    private val progressView: View,
    private val timeTextView: TextView,
    intervalMillis: Long = 10_000L,
    currentMillis: Long = intervalMillis, // inicia en LLENO 100%
    private val onFinished: (() -> Unit)? = null
) {
    /**
     * Main looper: frames run on the UI thread, where the views may be touched.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Estado
    private var _intervalMillis: Long = max(1L, intervalMillis)
    /**
     * Clamped against the already clamped interval, so this must follow it.
     */
    private var _currentMillis: Long = currentMillis.coerceIn(0, _intervalMillis)
    private var running = false

    // Reloj
    private var lastTs: Long = 0L
    private val updateRunnable = object : Runnable {
        override fun run() {
            // Catches a frame that was already dispatched when stop() removed callbacks.
            if (!running) return
            val now = SystemClock.elapsedRealtime()
            // Real elapsed time, not FRAME_MS, is subtracted, so late frames still drain
            // correctly.
            val delta = now - lastTs
            lastTs = now

            // descuenta el delta (no llega a negativo)
            _currentMillis = max(_currentMillis - delta, 0L)

            // ---- Progreso con scaleX (no layout) ----
            val progress = (_currentMillis.toFloat() / _intervalMillis.toFloat()).coerceIn(0f, 1f)
            applyProgress(progress)

            // ---- Texto de tiempo ----
            timeTextView.text = formatTime(_currentMillis)

            if (_currentMillis > 0L) {
                handler.postDelayed(this, FRAME_MS)
            } else {
                // Cleared before the callback, so onFinished may call start() again.
                running = false
                onFinished?.invoke()
            }
        }
    }

    // -------------------------
    //   Public API
    // -------------------------

    /** Intervalo total en ms (equivale al 100%). */
    fun getIntervalMillis(): Long = _intervalMillis

    /** Tiempo restante en ms. */
    fun getCurrentMillis(): Long = _currentMillis

    /** ¿Está corriendo? */
    fun isRunning(): Boolean = running

    /** Iniciar cuenta regresiva (lineal). */
    fun start() {
        if (running) return
        running = true
        // Reset so time spent paused is not subtracted on the first frame.
        lastTs = SystemClock.elapsedRealtime()
        handler.post(updateRunnable)
    }

    /** Pausar sin reiniciar valores. */
    fun stop() {
        running = false
        handler.removeCallbacks(updateRunnable)
    }

    /** Detiene y reinicia a 100% (barra llena). */
    fun resetToFull() {
        stop()
        _currentMillis = _intervalMillis
        renderNow()
    }

    /** Lleva la barra a 0%. */
    fun resetToZero() {
        stop()
        // Zeroing here never calls onFinished.
        _currentMillis = 0
        renderNow()
    }

    /** Cambiar el intervalo total. Con keepRatio conserva el porcentaje actual. */
    fun setInterval(millis: Long, keepRatio: Boolean = false) {
        val newInterval = max(1L, millis)
        _currentMillis = if (keepRatio) {
            // Uses the old interval, which is replaced only afterwards. Example: 5000 of 10000,
            // moved to 20000, gives 10000.
            val ratio = _currentMillis.toDouble() / _intervalMillis.toDouble()
            (ratio * newInterval).toLong().coerceIn(0, newInterval)
        } else {
            _currentMillis.coerceIn(0, newInterval)
        }
        _intervalMillis = newInterval
        renderNow()
    }

    /** Setear tiempo actual (0..interval). */
    fun setCurrent(millis: Long) {
        _currentMillis = millis.coerceIn(0, _intervalMillis)
        renderNow()
    }

    /** Sumar/restar tiempo (delta en ms). */
    fun addTime(deltaMillis: Long) {
        // Clamped by setCurrent; reaching 0 here never fires onFinished directly.
        setCurrent(_currentMillis + deltaMillis)
    }

    // -------------------------
    //   Internal helpers
    // -------------------------

    private fun renderNow() {
        val progress = (_currentMillis.toFloat() / _intervalMillis.toFloat()).coerceIn(0f, 1f)
        applyProgress(progress)
        timeTextView.text = formatTime(_currentMillis)
    }

    /**
     * Aplica progreso usando scaleX (no layout) con pivot a la izquierda.
     */
    private fun applyProgress(progress: Float) {
        // Asegurar que se escala desde la izquierda
        progressView.pivotX = 0f

        // Cambiar solo la escala horizontal
        progressView.scaleX = progress

    }

    private fun formatTime(millis: Long): String {
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis)
        // Example: 125000 ms gives 2 and 5, shown as "02:05"; minutes are not capped at 59.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    companion object {
        private const val FRAME_MS = 16L   // ~60 FPS
    }
}
