/*
 * Supplies the app's Material 3 theme by choosing a light or dark color scheme and, after each
 * applied composition, setting the system bar icon appearance on the hosting activity's window.
 * The activity is found by unwrapping the view's context through ContextWrapper layers. If none is
 * an Activity, the bar step is skipped and only the colors apply.
 */
package za.co.nortetro.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * App palette as Material 3 roles; roles not listed keep the Material 3 defaults.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF225C53),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFC3EAE0),
    onPrimaryContainer = Color(0xFF073B33),
    secondary = Color(0xFF4B635E),
    secondaryContainer = Color(0xFFD0E8E0),
    onSecondaryContainer = Color(0xFF102E27),
    tertiary = Color(0xFF755B28),
    tertiaryContainer = Color(0xFFFFDFA1),
    onTertiaryContainer = Color(0xFF281900),
    background = Color(0xFFF8F8F2),
    onBackground = Color(0xFF1A1C19),
    surface = Color(0xFFF8F8F2),
    onSurface = Color(0xFF1A1C19),
    surfaceVariant = Color(0xFFDCE5DE),
    onSurfaceVariant = Color(0xFF3F4944),
    outline = Color(0xFF6F7973),
)

/**
 * Dark counterpart of Light, chosen when darkTheme is true, with the same roles overridden.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFA3D5C8),
    onPrimary = Color(0xFF04382F),
    primaryContainer = Color(0xFF215047),
    onPrimaryContainer = Color(0xFFBFECE0),
    secondary = Color(0xFFB3CCC3),
    secondaryContainer = Color(0xFF344C44),
    onSecondaryContainer = Color(0xFFD0E8DF),
    tertiary = Color(0xFFE4C17C),
    tertiaryContainer = Color(0xFF57421B),
    onTertiaryContainer = Color(0xFFFFDFA1),
    background = Color(0xFF101512),
    onBackground = Color(0xFFE0E4DD),
    surface = Color(0xFF101512),
    onSurface = Color(0xFFE0E4DD),
    surfaceVariant = Color(0xFF3F4943),
    onSurfaceVariant = Color(0xFFBFC9C1),
    outline = Color(0xFF89938C),
)

/**
 * Follows baseContext links until an Activity is reached, returning null as soon as a context in
 * the chain is not a ContextWrapper.
 */
private fun Context.themeActivity(): Activity? {
    var c = this
    // For example, a ContextThemeWrapper around an Activity resolves after one step, while a plain
    // application context returns null on the first pass.
    while (c !is Activity) c = (c as? ContextWrapper)?.baseContext ?: return null
    return c
}

/**
 * Material 3 theme; the system status/navigation bar icons are switched to light or dark
 * appearance to match [darkTheme].
 */
@Composable
fun RegisterTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val view = LocalView.current
    val activity = view.context.themeActivity()
    // SideEffect runs only after a composition is applied, so the window follows the committed
    // darkTheme value and is set again on every recomposition.
    SideEffect {
        activity?.let {
            WindowCompat.getInsetsController(it.window, view).apply {
                // A light bar appearance draws dark icons, which suits the light backgrounds used
                // when darkTheme is false.
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }
    MaterialTheme(
        colorScheme = if (darkTheme) Dark else Light,
        content = content,
    )
}
