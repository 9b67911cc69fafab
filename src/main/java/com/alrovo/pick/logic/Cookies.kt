/*
 * Persists one cookie string in a private preferences file, so it survives restarts. save
 * overwrites the stored value, get returns null when nothing is stored, and clear removes the
 * value.
 */
package com.alrovo.pick.logic

import android.content.Context
import android.content.Context.MODE_PRIVATE
import androidx.core.content.edit

object Cookies {

    private const val PREFS = "session"
    private const val KEY_COOKIE = "Cookie"

    fun save(context: Context, cookie: String) {

        // Uses the application context, and the edit block applies the change asynchronously.
        context.applicationContext.getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit { putString(KEY_COOKIE, cookie) }
    }

    fun get(context: Context): String? {

        return context.applicationContext.getSharedPreferences(PREFS, MODE_PRIVATE)
            .getString(KEY_COOKIE, null)
    }

    fun clear(context: Context) {

        context.applicationContext.getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit { remove(KEY_COOKIE) }
    }
}
