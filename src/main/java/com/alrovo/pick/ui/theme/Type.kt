/*
 * Text styles for the TV Material theme, where only bodyLarge is customised and every other style
 * keeps the library default.
 */
package com.alrovo.pick.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Typography

/**
 * PickTheme passes this to MaterialTheme; the 24sp line height gives 16sp body text 1.5 line
 * spacing.
 */
val Typography =
        Typography(
                bodyLarge =
                        TextStyle(
                                fontFamily = FontFamily.Default,
                                fontWeight = FontWeight.Normal,
                                fontSize = 16.sp,
                                lineHeight = 24.sp,
                                letterSpacing = 0.5.sp
                        )
        )
