/*
 * Three animation modes whose ordinals, 0 to 2, follow declaration order.
 */
package com.alrovo.pick.model

enum class AnimationType {
    RANDOM,      // 0
    PAUSE,       // 1
    FIN    // 2
}
