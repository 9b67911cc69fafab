/*
 * Sets up the sprite views found by id on the main activity. Each view gets a frame rate chosen
 * from the display refresh rate, the shared cycle listener and a random starting animation, and is
 * then wrapped with its position in the id list. On API 30+ the refresh rate is read from the
 * context's display, then from the window manager's default display, and finally falls back to 60
 * Hz.
 */
package com.alrovo.pick.logic

import android.content.Context
import android.os.Build
import android.view.Display
import android.view.WindowManager

import com.alrovo.pick.MainActivity
import com.alrovo.pick.model.AnimationCycleListener
import com.alrovo.pick.model.SpriteHolder
import com.alrovo.pick.view.SpriteSheetView

object FlasksInitializer {

    fun init(
        activity: MainActivity,
        ids: List<Int>,
        listener: AnimationCycleListener
    ): List<SpriteHolder> {

        return ids.mapIndexed { index, id ->

            activity.findViewById<SpriteSheetView>(id).apply {

                autoConfigureFps(activity)
                setAnimationCycleListener(listener)
                SpriteController.startRandom(this)

            }.let { SpriteHolder(it, index) }
        }
    }

    fun SpriteSheetView.autoConfigureFps(activity: MainActivity) {

        val hz = getDisplayHz(activity)

        // Only a rate from 28 to 50 Hz gives 30 fps. For example, 48 Hz gives 30, while 55, 90 or
        // 120 Hz give 60.
        val fps = when {

            hz >= 110f -> 60  // 120Hz

            hz >= 58f -> 60  // 60Hz

            hz >= 28f && hz <= 50f -> 30  // 30Hz

            else -> 60
        }

        this.fps = fps
    }

    private fun getDisplayHz(context: Context): Float {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val display: Display = context.display

            if (display.refreshRate > 0f) return display.refreshRate

            @Suppress("DEPRECATION")
            val wm = context.getSystemService(WindowManager::class.java)
            @Suppress("DEPRECATION") val hz = wm?.defaultDisplay?.refreshRate ?: 0f
            return if (hz > 0f) hz else 60f
        } else {
            @Suppress("DEPRECATION")
            val hz = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay
                .refreshRate
            return if (hz > 0f) hz else 60f
        }
    }
}
