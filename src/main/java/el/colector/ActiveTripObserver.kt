/*
 * Applies one snapshot (or error) of the active trip document to MainViewModel's UI state.
 * observe() resets both role flows on failure and stores the parsed trip. On a completed or
 * cancelled status it tears down the listeners; otherwise it branches by role. The driver gets the
 * pickup point and, once the trip is accepted, a route to it. The passenger gets a live listener
 * on the driver's location. An ongoing trip then gets its private ride route drawn. The listener
 * fields it reads and writes belong to the view model, so they carry over from one snapshot to the
 * next.
 */
package el.colector

import android.util.Log
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import el.colector.model.Trip
import el.colector.model.TripStatus
import el.colector.model.UserRole
import el.colector.ui.main.MainMapEvent
import el.colector.util.toLatLng
import kotlinx.coroutines.flow.update

/**
 * Clase interna que maneja toda la lógica para procesar una actualización del estado de un viaje.
 */
internal class ActiveTripObserver
    /**
     * Each instance wraps a single listener callback's arguments, so observe() is meant to run
     * once per snapshot.
     */
    constructor(
        private val viewModel: MainViewModel,
        private val userId: String,
        private val activeTripId: String,
        private val snapshot: DocumentSnapshot?,
        private val error: FirebaseFirestoreException?,
    ) {

        fun observe() {
            // Any error, a null snapshot or a deleted document resets both the driver and
            // passenger flows, whatever the current user's role.
            if (error != null || snapshot == null || !snapshot.exists()) {
                Log.e("MainViewModel", "[TRIP_OBSERVER] Error o viaje no existe. Limpiando todo.", error)
                viewModel.onEvent(MainMapEvent.ResetDriverFlowState)
                viewModel.onEvent(MainMapEvent.ResetPassengerFlowState)
                return
            }

            // The document id is copied onto the trip; if deserialization yields null, the method
            // returns without touching any state.
            val trip = snapshot.toObject(Trip::class.java)?.copy(id = snapshot.id) ?: return
            val newStatus = TripStatus.fromValue(trip.status)
            // The role is read from the current UI state at the moment this snapshot is handled.
            val myRole = viewModel._uiState.value.userRole

            Log.i("MainViewModel", "[TRIP_OBSERVER] Actualización! Viaje: $activeTripId, Status: $newStatus")
            // Trip details are stored before the terminal check, so the UI still receives the
            // final completed or cancelled trip.
            viewModel._uiState.update { it.copy(currentTripDetails = trip) }

            // Un viaje completado o cancelado detiene los listeners y limpia la ubicación de la otra parte
            if (newStatus == TripStatus.COMPLETED || newStatus.value.startsWith("cancelled")) {
                // Every status whose value starts with "cancelled" counts as terminal, not just
                // one cancellation variant.
                Log.i("MainViewModel", "[TRIP_OBSERVER] Viaje finalizado. Deteniendo listeners.")
                viewModel.tripObserverListener?.remove()
                viewModel.otherPartyLocationListener?.remove()
                // Only the location listener reference is set to null, which is what the passenger
                // branch checks before creating a new one.
                viewModel.otherPartyLocationListener = null
                viewModel._uiState.update { it.copy(otherPartyLocation = null, privateRidePolyline = null) }
                return
            }

            val driverId = trip.driverId
            val passengerId = trip.passengerId

            // --- Lógica específica para el CONDUCTOR ---
            if (myRole.isDriver && userId == driverId) {
                // For the driver, the other party's position is the trip's static pickup origin,
                // not a live passenger location.
                trip.originLatLng?.toLatLng()?.let { pickupLatLng ->
                    viewModel._uiState.update { it.copy(otherPartyLocation = pickupLatLng) }

                    // Con el viaje aceptado se dibuja la ruta desde el conductor hasta el pasajero
                    if (newStatus == TripStatus.ACCEPTED) {
                        // With no known driver location, no route is drawn; a later ACCEPTED
                        // snapshot would try again.
                        viewModel._uiState.value.userLocation?.let { driverLoc ->
                            viewModel.onEvent(MainMapEvent.DrawRouteFromDriverToPassenger(driverLoc, pickupLatLng))
                        }
                    }
                }
            }
            // --- Lógica específica para el PASAJERO ---
            else if (myRole == UserRole.PASSENGER && userId == passengerId) {
                // The null check keeps repeated snapshots from stacking listeners; one is created
                // only after a non-blank driverId appears on the trip.
                if (!driverId.isNullOrBlank() && viewModel.otherPartyLocationListener == null) {
                    Log
                        .w(
                            "MainViewModel",
                            "[TRIP_OBSERVER-PASAJERO] ¡Conexión establecida! El driverId '$driverId' está presente. Creando NUEVO listener para su ubicación en vivo...",
                        )
                    viewModel.otherPartyLocationListener = viewModel.firestore
                        .collection("driver_live_locations")
                        .document(driverId)
                        .addSnapshotListener { driverSnap, driverE ->
                            if (driverE == null && driverSnap != null && driverSnap.exists()) {
                                // A snapshot without a "location" field leaves the previous
                                // position unchanged.
                                driverSnap.getGeoPoint("location")?.toLatLng()?.let { loc ->
                                    viewModel._uiState.update { it.copy(otherPartyLocation = loc) }
                                }
                            } else {
                                Log.w("MainViewModel", "[Sub-Listener] No se pudo obtener la ubicación del conductor $driverId.", driverE)
                                // An error or missing live-location document clears the driver's
                                // position from the map.
                                viewModel._uiState.update { it.copy(otherPartyLocation = null) }
                            }
                        }
                }
            }

            // --- Lógica para viaje dirigido (privado) ---
            if (newStatus == TripStatus.ONGOING) {
                // This step runs for any role, including users who matched neither branch above,
                // and needs both endpoints to draw.
                val originLatLng = trip.originLatLng?.toLatLng()
                val destinationLatLng = trip.destinationLatLng?.toLatLng()
                if (originLatLng != null && destinationLatLng != null) {
                    viewModel.onEvent(MainMapEvent.DrawPrivateRideRoute(originLatLng, destinationLatLng))
                }
            }
        }
    }
