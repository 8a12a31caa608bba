package el.colector

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.GeoPoint
import el.colector.data.repository.dto.PublicTransportRouteDTO
import el.colector.model.RouteInfo
import el.colector.ui.main.MainMapUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(MainMapUiState())

    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    private var _rawPublicTransportRoutesDTOs: List<PublicTransportRouteDTO> = emptyList()

    // Loads all public transport routes from Firestore, keeps the DTOs and publishes the sheet list to the UI state.
    private suspend fun handleFetchAllPublicTransportRoutesInternal() {
        Log.d("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Iniciando carga de rutas desde Firestore...")
        try {
            val querySnapshot = firestore.collection("publicTransportRoutes")
                .get()
                .await()

            // An empty collection is reported through publicTransportLoadError and leaves
            // errorMessage unchanged.
            if (querySnapshot.isEmpty) {
                Log.w("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: No se encontraron rutas en la colección 'publicTransportRoutes'.")
                _rawPublicTransportRoutesDTOs = emptyList()
                _uiState.update {
                    it.copy(
                        publicTransportLoadError = "No hay rutas de transporte público disponibles en este momento.",
                        publicRoutesForTheSheet = emptyList(),
                        isLoadingPublicTransportRoutes = false
                    )
                }
                return
            }

            Log.i("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Documentos recibidos de Firestore: ${querySnapshot.size()}")
            // Each document is converted in its own try, so one bad document is skipped instead of
            // failing the whole load.
            val fetchedDtos = querySnapshot.documents.mapNotNull { document ->
                try {
                    val dto = document.toObject(PublicTransportRouteDTO::class.java)
                    if (dto != null) {
                        // The document id is not part of the mapped body, so it is copied in by
                        // hand.
                        dto.id = document.id
                        @Suppress("UNCHECKED_CAST")
                        dto.geoPointPath = document.get("geometry") as? List<GeoPoint> ?: emptyList()
                        val latLngPath = dto.pathAsLatLng
                        if (latLngPath.isNotEmpty()) {
                            // The result is discarded. The property is read only for what its
                            // getter does before the log below reads overviewPolylineString.
                            dto.encodedPolyline
                            Log.d("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Polyline generada/obtenida para ${dto.code ?: dto.id}: ${dto.overviewPolylineString?.take(70)}...")
                        } else {
                            Log.w("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: La ruta con id ${dto.id} no tiene puntos en el campo 'geometry' de Firestore.")
                            dto.overviewPolylineString = null
                        }
                        Log.d("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: RutaDTO procesada: id='${dto.id}', code='${dto.code ?: "N/A"}'...")
                    } else {
                        Log.e("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Falló conversión del documento ${document.id}")
                    }
                    dto
                } catch (e: Exception) {
                    Log.e("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Error al convertir documento ${document.id}", e)
                    null
                }
            }
            _rawPublicTransportRoutesDTOs = fetchedDtos
            Log.i("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Rutas DTO cargadas y procesadas desde Firestore y guardadas en _rawPublicTransportRoutesDTOs: ${fetchedDtos.size} rutas.")

            // Mapear a RouteInfo para el sheet
            val routeInfoListForSheetUi = fetchedDtos.mapNotNull { dto ->
                try {
                    toAppRouteInfo(dto)
                } catch (e: Exception) {
                    Log.e("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Error al convertir DTO con id ${dto.id} a RouteInfo.", e)
                    null
                }
            }
            Log.i("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Rutas DTO mapeadas a RouteInfo para el sheet: ${routeInfoListForSheetUi.size}.")

            _uiState.update {
                it.copy(
                    publicRoutesForTheSheet = routeInfoListForSheetUi,
                    errorMessage = null,
                    publicTransportLoadError = if (routeInfoListForSheetUi.isEmpty() && fetchedDtos.isNotEmpty()) {
                        "Algunas rutas no pudieron cargarse."
                    } else if (routeInfoListForSheetUi.isEmpty()) {
                        "No hay rutas."
                    } else {
                        null
                    },
                    isLoadingPublicTransportRoutes = false
                )
            }

        } catch (e: FirebaseFirestoreException) {
            Log.e("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Error de Firestore", e)
            // The raw DTO list is replaced on every outcome, so it never holds routes from an
            // earlier load.
            _rawPublicTransportRoutesDTOs = emptyList()
            _uiState.update {
                it.copy(
                    publicRoutesForTheSheet = emptyList(),
                    errorMessage = "Error de conexión con Firestore (Código: ${e.code})",
                    isLoadingPublicTransportRoutes = false
                )
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "handleFetchAllPublicTransportRoutesInternal: Excepción inesperada", e)
            _rawPublicTransportRoutesDTOs = emptyList()
            _uiState.update {
                it.copy(
                    publicRoutesForTheSheet = emptyList(),
                    errorMessage = "Error inesperado al cargar rutas: ${e.localizedMessage}",
                    isLoadingPublicTransportRoutes = false
                )
            }
        }
    }

}
