/*
 * Sets up the app's Compose theme: the Nunito font family, a Material 3 type scale switched to
 * Nunito, and ColectorTheme. ColectorTheme builds a light or dark colour scheme from colour
 * resources and wraps its content in MaterialTheme. The typography is built once at file level and
 * used by both schemes. The colours are resolved with colorResource during composition, so they
 * follow the resource values for the current configuration.
 */
package el.colector.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import el.colector.R

/** Nunito, the app's typeface, in the three weights the app ships. */
val Nunito = FontFamily(
    Font(R.font.nunito_regular, FontWeight.Normal),
    Font(R.font.nunito_bold, FontWeight.Bold),
    Font(R.font.nunito_black, FontWeight.Black)
)

/** Material 3's type scale, every style set in Nunito. */
private val ColectorTypography = Typography().run {
    // Every style starts from the default Material 3 style, so it keeps its size, weight, line
    // height and letter spacing, and only fontFamily changes. A style left out of this list would
    // keep the default font. Weights with no font file here, such as Medium, are drawn with one of
    // the three loaded Nunito weights.
    Typography(
        displayLarge = displayLarge.copy(fontFamily = Nunito),
        displayMedium = displayMedium.copy(fontFamily = Nunito),
        displaySmall = displaySmall.copy(fontFamily = Nunito),
        headlineLarge = headlineLarge.copy(fontFamily = Nunito),
        headlineMedium = headlineMedium.copy(fontFamily = Nunito),
        headlineSmall = headlineSmall.copy(fontFamily = Nunito),
        titleLarge = titleLarge.copy(fontFamily = Nunito),
        titleMedium = titleMedium.copy(fontFamily = Nunito),
        titleSmall = titleSmall.copy(fontFamily = Nunito),
        bodyLarge = bodyLarge.copy(fontFamily = Nunito),
        bodyMedium = bodyMedium.copy(fontFamily = Nunito),
        bodySmall = bodySmall.copy(fontFamily = Nunito),
        labelLarge = labelLarge.copy(fontFamily = Nunito),
        labelMedium = labelMedium.copy(fontFamily = Nunito),
        labelSmall = labelSmall.copy(fontFamily = Nunito)
    )
}

/**
 * The app's Material 3 theme: El Colector's blue as primary and red as secondary, from the colour
 * resources (the lighter tones in dark mode), with Nunito text.
 */
@Composable
fun ColectorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // blanco and negro are resolved before the branch. Each scheme uses only one of them, for its
    // onPrimary and onSecondary colours.
    val blanco = colorResource(R.color.colector_blanco_xml)
    val negro = colorResource(R.color.colector_negro_xml)
    // darkTheme defaults to the system setting, and callers can force either mode. Dark mode uses
    // the 80 tones for primary and secondary, and its error colour is the same red as secondary.
    // Roles not named here, including background and surface, keep the Material 3 dark defaults.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = colorResource(R.color.colector_azul_primario_80_xml),
            onPrimary = negro,
            secondary = colorResource(R.color.colector_rojo_primario_80_xml),
            onSecondary = negro,
            tertiary = colorResource(R.color.colector_azul_primario_50_xml),
            error = colorResource(R.color.colector_rojo_primario_80_xml)
        )
    } else {
        // Light mode sets background and surface to white explicitly, and error uses the 50 red
        // tone. Tertiary is the same 50 blue in both modes.
        lightColorScheme(
            primary = colorResource(R.color.colector_azul_primario_xml),
            onPrimary = blanco,
            secondary = colorResource(R.color.colector_rojo_primario_xml),
            onSecondary = blanco,
            tertiary = colorResource(R.color.colector_azul_primario_50_xml),
            error = colorResource(R.color.colector_rojo_primario_50_xml),
            background = blanco,
            surface = blanco
        )
    }
    // Composables below read these values through MaterialTheme.colorScheme and
    // MaterialTheme.typography. For example, RouteSummaryContent colours its fare error with
    // colorScheme.error.
    MaterialTheme(colorScheme = colorScheme, typography = ColectorTypography, content = content)
}
