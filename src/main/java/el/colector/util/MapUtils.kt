package el.colector.util

import androidx.annotation.DrawableRes
import el.colector.R
import el.colector.model.IncidentType

@DrawableRes
fun getPngMarkerIconResIdForIncidentType(incidentTypeName: String?): Int {
    // 'incidentTypeName' es el nombre del enum o nulo.
    // Podemos usar directamente los valores como String.
    return when (incidentTypeName) {
        "ACCIDENT" -> R.drawable.icon_accidente
        "TRAFFIC_JAM" -> R.drawable.icon_trafico
        "ROAD_CLOSED" -> R.drawable.icon_cerrado
        "HEAVY_RAIN" -> R.drawable.icon_lluvia
        "ROAD_WORK" -> R.drawable.icon_reparacion
        "PROTEST_EVENT" -> R.drawable.icon_protesta
        "GENERAL_ALERT" -> R.drawable.icon_alerta

        // Si no coincide con ninguno o si incidentTypeName es null, usa el marcador por defecto
        else -> R.drawable.icon_marker_default
    }
}

/**
 * Mapea el nombre del enum del tipo de incidente a su valor legible para la UI.
 * Si no encuentra un mapeo, devuelve el nombre original del tipo.
 * @param incidentTypeName El nombre del enum (e.g., "GENERAL_ALERT").
 * @return El nombre legible o el nombre original si no hay mapeo.
 */
fun getDisplayNameForIncidentType(incidentTypeName: String?): String {
    // Null gets a fixed label, unlike unknown names, which are shown as given.
    if (incidentTypeName == null) return "Incidente Desconocido"
    // Intenta obtener el enum por su nombre. Si no existe, usa el string directamente.
    val incidentTypeEnum = try {
        // valueOf throws IllegalArgumentException for unknown names; catching it lets an unknown
        // type show its raw name instead of failing.
        IncidentType.valueOf(incidentTypeName)
    } catch (e: IllegalArgumentException) {
        null
    }
    return incidentTypeEnum?.displayName ?: incidentTypeName
}
