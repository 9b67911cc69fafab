// Stand-in for androidx.tv:tv-material, which no registry serves: only the members that ui/theme calls,
// handing on to androidx.compose.material3.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/**
 * Maps ColorScheme and Typography onto Compose Material 3 classes, unlike tv-material, which
 * defines its own, and forwards theme calls there.
 */
typealias ColorScheme = androidx.compose.material3.ColorScheme

typealias Typography = androidx.compose.material3.Typography

fun Typography(bodyLarge: TextStyle): Typography = androidx.compose.material3.Typography(bodyLarge = bodyLarge)

fun darkColorScheme(primary: Color, secondary: Color, tertiary: Color): ColorScheme =
    androidx.compose.material3.darkColorScheme(primary = primary, secondary = secondary, tertiary = tertiary)

fun lightColorScheme(primary: Color, secondary: Color, tertiary: Color): ColorScheme =
    androidx.compose.material3.lightColorScheme(primary = primary, secondary = secondary, tertiary = tertiary)

@Composable
fun MaterialTheme(colorScheme: ColorScheme, typography: Typography, content: @Composable () -> Unit) =
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, typography = typography, content = content)

object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.colorScheme

    val typography: Typography
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.typography
}
