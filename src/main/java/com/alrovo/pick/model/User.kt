/*
 * Immutable pair of login and password for one user.
 */
package com.alrovo.pick.model

data class User(
    val login: String,
    val password: String
)
