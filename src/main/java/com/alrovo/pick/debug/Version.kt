/*
 * Exposes a fixed version label; the getter returns the same constant string.
 */
package com.alrovo.pick.debug

object Version {

    @Suppress("SameReturnValue")
    val version: String
        get() = "v1.0.2"
}
