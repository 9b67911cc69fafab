/*
 * Immutable record of one remote release: version code and name, mandatory flag, asset name and
 * hash.
 */
package com.alrovo.pick.update

data class RemoteVer(
    val versionCode: Int,
    val versionName: String,
    val mandatory: Boolean,
    val apkAssetName: String,
    val sha256: String
)
