/*
 * Holds an optional fare: currency, numeric value and display text.
 */
package el.colector.model

data class Fare(
    val currency: String? = null,
    val value: Double? = null,
    val text: String? = null
)
