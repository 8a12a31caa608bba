/*
 * Lists the incident kinds a user can report, each pairing a Spanish display label with a Material
 * icon for the UI.
 */
package el.colector.model

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CarCrash
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Traffic
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.ui.graphics.vector.ImageVector

// --- Tipos de Incidente con Iconos ---
enum class IncidentType(val displayName: String, val icon: ImageVector) {
    /**
     * The reporting view model sends the constant names, not these labels, as the type string, so
     * renaming a constant changes the stored data.
     */
    TRAFFIC_JAM("Tráfico", Icons.Filled.Traffic),
    ACCIDENT("Accidente", Icons.Filled.CarCrash),
    ROAD_WORK("Reparación", Icons.Filled.Construction),
    PROTEST_EVENT("Protesta", Icons.Filled.Campaign),
    HEAVY_RAIN("Lluvia", Icons.Filled.WaterDrop),
    ROAD_CLOSED("Cerrado", Icons.Filled.Block),
    GENERAL_ALERT("Multitud", Icons.Filled.Groups)
}
