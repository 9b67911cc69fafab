/*
 * The two skin values, WHITE and YELLOW, chosen through GameOptions.skin.
 */
package com.alrovo.pick.model

enum class Skin {
    WHITE,
    YELLOW
}
