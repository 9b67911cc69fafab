/*
 * Wraps content in the TV Material theme, picking a dark or light color scheme and applying the
 * shared Typography.
 */
package com.alrovo.pick.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme
import androidx.tv.material3.lightColorScheme

@Composable
fun PickTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only primary, secondary and tertiary are set; every other color role keeps the library
    // default for that scheme.
    val colorScheme =
            if (darkTheme) {
                darkColorScheme(
                        primary = Purple80,
                        secondary = PurpleGrey80,
                        tertiary = Pink80
                )
            } else {
                lightColorScheme(
                        primary = Purple40,
                        secondary = PurpleGrey40,
                        tertiary = Pink40
                )
            }

    MaterialTheme(colorScheme = colorScheme, typography = Typography, content = content)
}
