/*
 * Plays a four-step flight on an ImageView by chaining property animations, each started from the
 * end action of the step before. At the end it hides and resets the view and then calls back.
 */
package com.alrovo.pick.logic

import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

object TicketFlyAnimator {

    /**
     * Offsets are relative to the translation the view had when this was called. onComplete runs
     * only after the fourth step ends.
     */
    fun animate(view: ImageView, onComplete: () -> Unit) {
        // The start is captured once so the reset can restore it. For example, startX 0 moves to
        // -50, -200, 1800 and then 2000 before snapping back to 0.
        val startX = view.translationX
        val startY = view.translationY
        // Each of the four steps lasts this long, so the whole flight takes 2000 ms.
        val duration = 500L

        view
            // 1) pequeño shake a la izquierda
            .animate()
            .translationX(startX - 50f)
            .translationY(startY)
            .rotation(-3f)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setDuration(duration)
            .withEndAction {
                // 2) gran salto a la izquierda y abajo
                view.animate()
                    .translationX(startX - 200f)
                    .translationY(startY + 230f)
                    .rotation(23f)
                    .setDuration(duration)
                    .withEndAction {
                        // 3) salto a la derecha y abajo
                        view.animate()
                            .translationX(startX + 1800f)
                            .translationY(startY + 230f)
                            .rotation(10f)
                            .setDuration(duration)
                            .withEndAction {
                                // 4) giro final
                                view.animate()
                                    .translationX(startX + 2000f)
                                    .translationY(startY + 230f)
                                    .rotation(-60f)
                                    .setDuration(duration)
                                    .withEndAction {
                                        // Resetear estado para reutilizar la imagen:
                                        view.alpha = 0f
                                        // Because alpha stays 0 after the view snaps back, the
                                        // caller has to raise alpha again before showing the view.
                                        view.translationX = startX
                                        view.translationY = startY
                                        view.rotation = 0f
                                        // Clearing the drawable means the next use has to set its
                                        // own image.
                                        view.setImageDrawable(null)
                                        onComplete()
                                    }
                            }
                    }
            }
            .start()
    }
}
