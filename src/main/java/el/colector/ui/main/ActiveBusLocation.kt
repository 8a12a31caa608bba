package el.colector.ui.main

import com.google.android.gms.maps.model.LatLng

// --- Resultados de Búsqueda Específicos para el Mapa ---
data class ActiveBusLocation(val busId: String, val location: LatLng)
