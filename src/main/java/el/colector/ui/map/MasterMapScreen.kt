package el.colector.ui.map

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import el.colector.ui.passenger.map.model.DriverMapMarkerInfo
import el.colector.ui.viewmodel.MasterMapViewModel

private const val TAG_ROUTE_DISPLAY_SCREEN = "RouteDisplayScreen"

@Composable
fun MasterMapScreen(
    routeId: String,
    routeViewModel: MasterMapViewModel = hiltViewModel(),
    drivers: List<DriverMapMarkerInfo> = emptyList()
) {
    // This logs on every recomposition, not only when the screen opens. The same is true of the
    // logs inside the map content and the loading branch.
    Log.d(TAG_ROUTE_DISPLAY_SCREEN, "RouteDisplayScreen Composable INVOCADO. RouteId: $routeId")

    // Observar los StateFlows del ViewModel
    val routePolylinePoints by routeViewModel.routePolylinePoints.collectAsState()
    val isLoadingRouteGeo by routeViewModel.isLoadingRouteGeometry.collectAsState()
    val errorMessageFromRouteVM by routeViewModel.errorMessage.collectAsState()

    val context = LocalContext.current
    // Posición inicial por defecto del mapa si no hay ruta
    val defaultCameraPosition = LatLng(10.49576, -66.881126) // Ajustar a tu ubicación por defecto
    // The saver keeps the camera across configuration changes and saved-state restores, so the
    // default position and zoom 10 apply only on the first composition.
    val cameraPositionState = rememberSaveable(saver = CameraPositionState.Saver) {
        CameraPositionState(position = CameraPosition.fromLatLngZoom(defaultCameraPosition, 10f))

    }

    // Efecto para cargar la polilínea cuando el composable entra en la composición
    // o cuando cambia routeId
    LaunchedEffect(routeId) {
        // With a blank routeId nothing is requested, and the map keeps whatever points the
        // ViewModel already holds.
        if (routeId.isNotBlank()) {
            Log.d(TAG_ROUTE_DISPLAY_SCREEN, "LaunchedEffect: Solicitando carga de polilínea para routeId: $routeId")
            routeViewModel.loadRoutePolyline(routeId)
        } else {
            Log.w(TAG_ROUTE_DISPLAY_SCREEN, "LaunchedEffect: routeId está vacío, no se cargará polilínea.")
            // Podrías mostrar un mensaje o no hacer nada si el routeId es obligatorio
        }
    }

    // Efecto para centrar la cámara cuando la polilínea se ha cargado
    LaunchedEffect(key1 = routePolylinePoints) {
        if (routePolylinePoints.isNotEmpty()) {
            Log.d(TAG_ROUTE_DISPLAY_SCREEN, "Hay ${routePolylinePoints.size} puntos. Intentando centrar cámara.")
            val boundsBuilder = LatLngBounds.builder()
            routePolylinePoints.forEach { boundsBuilder.include(it) }
            try {
                // Añadir padding para que la ruta no quede pegada a los bordes
                cameraPositionState.animate(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100), durationMs = 1000)
                Log.d(TAG_ROUTE_DISPLAY_SCREEN, "Animación de cámara a límites de ruta solicitada.")
            } catch (e: IllegalStateException) {
                // Esto puede pasar si los puntos son todos el mismo o muy cercanos
                Log.e(TAG_ROUTE_DISPLAY_SCREEN, "Error animando cámara a límites: ${e.message}")
                // Fallback: centrar en el primer punto con un zoom decente
                if (routePolylinePoints.isNotEmpty()) {
                    // The fallback jumps straight to the first point at zoom 15 without animating.
                    cameraPositionState.move(CameraUpdateFactory.newLatLngZoom(routePolylinePoints.first(), 15f))
                    Log.d(TAG_ROUTE_DISPLAY_SCREEN, "Fallback: Cámara movida al primer punto.")
                }
            }
        } else {
            Log.d(TAG_ROUTE_DISPLAY_SCREEN, "Puntos de polilínea vacíos, no se centrará cámara automáticamente.")
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // isMyLocationEnabled needs location permission to be granted before the map is shown.
        GoogleMap(
            modifier = Modifier.fillMaxSize(),
            cameraPositionState = cameraPositionState,
            properties = MapProperties(
                mapType = MapType.NORMAL,
                isMyLocationEnabled = true // Habilita el punto azul para la ubicación del usuario
            ),
            uiSettings = MapUiSettings(
                zoomControlsEnabled = true,
                compassEnabled = true,
            ),
            onMapLoaded = {
                Log.d(TAG_ROUTE_DISPLAY_SCREEN, "GoogleMap cargado (onMapLoaded).")
                // Si hay puntos cuando el mapa carga, centrar ahí.
                if (routePolylinePoints.isNotEmpty()) {
                    val boundsBuilder = LatLngBounds.builder()
                    routePolylinePoints.forEach { boundsBuilder.include(it) }
                    try {
                        cameraPositionState.move(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100))
                    } catch (e: Exception){
                        Log.w(TAG_ROUTE_DISPLAY_SCREEN, "Excepción menor en onMapLoaded al intentar centrar: ${e.message}")
                    }
                }
            }
        ) {
            // Mostrar Polilínea si hay puntos
            if (routePolylinePoints.isNotEmpty()) {
                // The line is only added while there are points. zIndex 1 keeps it above overlays
                // at the default z.
                Polyline(
                    points = routePolylinePoints,
                    color = Color.Blue,
                    width = 12f,
                    geodesic = true, // Para que la línea curve con la Tierra en distancias largas
                    zIndex = 1f
                )
                Log.d(TAG_ROUTE_DISPLAY_SCREEN, "Polilínea RENDERIZADA en el mapa con ${routePolylinePoints.size} puntos.")
            }
            // Los conductores en línea de la ruta (el monitor del master).
            drivers.forEach { Marker(state = MarkerState(it.position), title = it.identifier) }
        }

        // Indicador de carga mientras se obtiene la geometría de la ruta
        if (isLoadingRouteGeo) {
            // It is declared after GoogleMap in the Box, so it is drawn on top of the map.
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center) // Centrado sobre el mapa
                    .padding(16.dp)
            )
            Log.d(TAG_ROUTE_DISPLAY_SCREEN, "Mostrando CircularProgressIndicator (isLoadingRouteGeo).")
        }

        // Mostrar mensajes de error del ViewModel si ocurren (ej. al cargar geometría)
        errorMessageFromRouteVM?.let { errorMsg ->
            Log.d(TAG_ROUTE_DISPLAY_SCREEN, "Mostrando mensaje de ViewModel: $errorMsg")
            // Toast para no interrumpir demasiado
            LaunchedEffect(errorMsg) { // Para mostrar el mensaje una vez
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
                routeViewModel.clearErrorMessage() // Limpiar después de mostrar
            }
            // Además, el mensaje como texto sobre el mapa
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 16.dp, end = 16.dp, bottom = 70.dp),
                contentAlignment = Alignment.BottomCenter
            ) {
                // The text stays visible as long as the ViewModel's error value is non-null,
                // independent of the toast.
                Text(
                    text = errorMsg,
                    modifier = Modifier
                        .background(
                            color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.9f),
                            shape = MaterialTheme.shapes.medium
                        )
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
