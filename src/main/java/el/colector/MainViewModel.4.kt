package el.colector

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Firebase
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.firestore
import com.google.firebase.storage.storage
import com.google.firebase.storage.storageMetadata
import el.colector.data.repository.UserRepository
import el.colector.ui.main.MainMapUiState
import el.colector.ui.passenger.map.model.DriverMapMarkerInfo
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainViewModel(
    application: Application,
    private val userRepository: UserRepository
) : AndroidViewModel(application) {

    private val firestore: FirebaseFirestore = Firebase.firestore

    private val _uiState = MutableStateFlow(value = MainMapUiState())

    private var otherPartyLocationListener: ListenerRegistration? = null
    private var driverTripObserverListener: ListenerRegistration? = null

    private val _routeCodeMasterIsMonitoring = MutableStateFlow<String?>(value = null)

    private val _monitoredDriversForMasterMap = MutableStateFlow<List<DriverMapMarkerInfo>>(value = emptyList())

    private val _masterMonitoringError = MutableStateFlow<String?>(value = null)

    fun uploadImageAndCreatePost(imageUri: Uri, postText: String, authorId: String) {
        viewModelScope.launch {
            // 1. Generar rutas y ID de forma síncrona
            val moderationId = Firebase.firestore.collection("image_moderation_status").document().id
            // A random UUID file name keeps concurrent uploads from overwriting each other.
            val storageRef = Firebase.storage.reference.child("posts_images/${UUID.randomUUID()}")

            // 2. Definir variables y job para el temporizador
            val listenerToRemove = Ref.ObjectRef<ListenerRegistration?>()
            sendUiEvent(UiEvent.ShowToast("Iniciando subida de imagen..."))

            // Temporizador que vigila el proceso de moderación
            val timeoutJob = viewModelScope.launch {
                timeoutJob(listenerToRemove, moderationId, this@MainViewModel)
            }

            try {
                // 3. Crear el estado inicial en el buzón
                val initialData = mapOf(
                    "status" to "PENDING",
                    "createdAt" to FieldValue.serverTimestamp()
                )
                // The PENDING document is written before the upload, so the ID placed in the file
                // metadata always names a document that already exists.
                Firebase.firestore.collection("image_moderation_status").document(moderationId).set(initialData).await()

                // 4. Definir metadata con el ID de moderación
                val metadata = storageMetadata(moderationMetadata(moderationId))

                // 5. Subir el archivo, Esperando a que la subida iniciada termine antes de continuar.
                storageRef.putFile(imageUri, metadata).await()
                Log.d("MainViewModel", "Imagen subida. Escuchando estado de moderación para ID: $moderationId")

                // 6. Escuchar el buzón.
                listenerToRemove.element = Firebase.firestore.collection("image_moderation_status").document(moderationId)
                    .addSnapshotListener { snapshot, error ->
                        if (error != null) {
                            timeoutJob.cancel()
                            Log.e("MainViewModel", "Error escuchando estado de moderación", error)
                            sendUiEvent(UiEvent.ShowToast("Error en el proceso de moderación."))
                            listenerToRemove.element?.remove()
                            return@addSnapshotListener
                        }

                        // A null snapshot or an unknown status falls through with no action. The
                        // listener stays attached until a terminal status, an error or the timer.
                        when (snapshot?.getString("status")) {
                            "APPROVED" -> {
                                timeoutJob.cancel() // ¡Éxito! Cancelamos el temporizador.
                                Log.i("MainViewModel", "¡Imagen APROBADA! Creando el post...")
                                listenerToRemove.element?.remove()
                                // The snapshot callback is not a suspend context, so createPost
                                // runs in its own coroutine after the listener is removed.
                                viewModelScope.launch {
                                    createPost(storageRef, postText, authorId, this@MainViewModel)
                                }
                            }
                            "REJECTED" -> {
                                timeoutJob.cancel()
                                Log.w("MainViewModel", "Imagen RECHAZADA por moderación.")
                                sendUiEvent(UiEvent.ShowToast("La imagen fue rechazada."))
                                listenerToRemove.element?.remove()
                            }
                            "FAILED" -> {
                                timeoutJob.cancel()
                                Log.e("MainViewModel", "El proceso de moderación FALLÓ.")
                                sendUiEvent(UiEvent.ShowToast("Ocurrió un error al procesar la imagen."))
                                listenerToRemove.element?.remove()
                            }
                            "PENDING" -> { Log.d("MainViewModel", "Moderación en progreso... (Esperando)") }
                        }
                    }
            } catch (e: Exception) {
                // Reached when set() or putFile() fails. The listener is usually not attached yet,
                // so the remove below is a no-op.
                timeoutJob.cancel()
                Log.e("MainViewModel", "Error durante la subida de imagen o creación de estado", e)
                sendUiEvent(UiEvent.ShowToast("Error al subir la imagen."))
                listenerToRemove.element?.remove()
            }
        }
    }

    private fun startMasterDriverMonitoring(routeCode: String) {
        // A blank route clears all monitoring state instead of leaving results from an earlier
        // route visible.
        if (routeCode.isBlank()) {
            Log.w("MainViewModel", "startMasterDriverMonitoring: routeCode está vacío. No se puede iniciar el monitoreo.")
            _masterMonitoringError.value = "Código de ruta inválido para monitorear."
            _monitoredDriversForMasterMap.value = emptyList()
            _routeCodeMasterIsMonitoring.value = null
            return
        }

        Log.d("MainViewModel", "startMasterDriverMonitoring: Iniciando observación de conductores ONLINE para la ruta: $routeCode")

        // Resetear estado de error y poner el código de ruta en monitoreo
        _masterMonitoringError.value = null
        _routeCodeMasterIsMonitoring.value = routeCode

        viewModelScope.launch {
            // With collectLatest, a new driver list cancels monitorDrivers still running for the
            // previous one.
            userRepository.getOnlineDriversForRouteFlow(routeCode = routeCode)
                .catch { e -> monitorDriversError(routeCode, e, this@MainViewModel) }
                .collectLatest { drivers -> monitorDrivers(drivers, routeCode, this@MainViewModel) }
        }
    }

    private fun stopMasterDriverMonitoring() {
        Log.d("MainViewModel", "stopMasterDriverMonitoring: Deteniendo observación de conductores.")
        _routeCodeMasterIsMonitoring.value = null
        _monitoredDriversForMasterMap.value = emptyList()
        _masterMonitoringError.value = null
    }

    private fun observeActiveTrip(userId: String, activeTripId: String) {
        // Both listeners are detached first so events from a previously observed trip cannot reach
        // the state.
        driverTripObserverListener?.remove()
        otherPartyLocationListener?.remove()
        otherPartyLocationListener = null

        Log.i("MainViewModel", "[TRIP_OBSERVER] INICIANDO ESCUCHA para Viaje ID: $activeTripId (Usuario: $userId)")

        // activeTripId is set before the listener is attached, so state already names the trip
        // when the first snapshot arrives.
        _uiState.update { it.copy(activeTripId = activeTripId) }

        driverTripObserverListener = firestore.collection("private_ride_requests")
            .document(activeTripId)
            .addSnapshotListener { snapshot, error ->
                viewModelScope.launch { observeTripSnapshot(error, snapshot, this@MainViewModel, activeTripId, userId) }
            }
    }
}
