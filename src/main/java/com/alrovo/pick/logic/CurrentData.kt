/*
 * Keeps the latest JSON object in memory; get returns null until the first set.
 */
package com.alrovo.pick.logic

import org.json.JSONObject

object CurrentData {
    private var data: JSONObject? = null

    fun set(newData: JSONObject) {
        data = newData
    }

    fun get(): JSONObject? = data
}
