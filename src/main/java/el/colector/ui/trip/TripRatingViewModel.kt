package el.colector.ui.trip

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * ViewModel de Hilt para manejar la lógica de la calificación del viaje.
 */
@HiltViewModel
class TripRatingViewModel @Inject constructor(
    private val firestore: FirebaseFirestore,
    private val auth: FirebaseAuth // Inyectamos FirebaseAuth
) : ViewModel() {
    private val _uiState = MutableStateFlow(TripRatingUiState())
    val uiState: StateFlow<TripRatingUiState> = _uiState.asStateFlow()

    /**
     * Envía la calificación a Firestore y marca el viaje como "calificado".
     *
     * @param tripId El ID del viaje que se está calificando.
     * @param rating La puntuación que el usuario dio.
     * @param comment El comentario opcional que escribió.
     * @param ratedByUserId El UID del usuario que está emitiendo la calificación.
     * @param ratedUserType El rol del usuario que está siendo calificado ("PASSENGER" o "DRIVER").
     * @param ratedUserId El UID del usuario que está siendo calificado.
     * @param onSuccess Callback que se invoca cuando la operación termina exitosamente.
     */
    fun submitRating(
        tripId: String,
        rating: Int,
        comment: String?,
        ratedByUserId: String,
        ratedUserType: String,
        ratedUserId: String,
        onSuccess: () -> Unit
    ) {
        // Repeat taps are ignored while a submission is in flight. The flag is set synchronously
        // below, before the coroutine starts.
        if (_uiState.value.isSubmitting) return

        // Clearing errorMessage here keeps an earlier failure from showing during a retry.
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }

        // [VALIDACION DE SEGURIDAD] Verificar que el usuario logueado sea quien dice ser.
        val currentUser = auth.currentUser
        val currentUserId = currentUser?.uid

        // A signed-out user has a null uid, which never equals a String, so this also rejects
        // anyone not logged in.
        if (currentUserId != ratedByUserId) {
            Log.e("TripRatingVM", "Error de seguridad: El usuario que califica ($ratedByUserId) no es el usuario logueado ($currentUserId).")
            _uiState.update { it.copy(isSubmitting = false, errorMessage = "Error de autenticación.") }
            return
        }

        viewModelScope.launch {
            try {
                Log.d("TripRatingVM", "Submitting rating. TripID: $tripId, Rating: $rating, RatedBy: $ratedByUserId, RatedUser: $ratedUserId")

                // 1. Crear el objeto de calificación para la nueva colección
                val ratingDoc = hashMapOf(
                    "tripId" to tripId,
                    "rating" to rating,
                    "comment" to comment,
                    "ratedByUserId" to ratedByUserId,
                    "ratedUserType" to ratedUserType.uppercase(), // Aseguramos "DRIVER" o "PASSENGER"
                    "ratedUserId" to ratedUserId,
                    "ratedTimestamp" to FieldValue.serverTimestamp() // Timestamp del servidor
                )

                // 2. Referencia del nuevo documento en la colección 'trip_ratings'
                val ratingRef = firestore.collection("trip_ratings").document()

                // 3. Campo del viaje que lo marca como "calificado" por quien califica
                val fieldToUpdate = if (ratedUserType.equals("PASSENGER", ignoreCase = true)) {
                    "ratedByDriver" // Calificado el pasajero: marcar que el conductor ha calificado
                } else {
                    "ratedByPassenger"   // Calificado el conductor: marcar que el pasajero ha calificado
                }

                // The three writes go in one batch: if one fails (update() fails when the trip
                // document does not exist) none is stored, so a retry adds no second rating. Any
                // ratedUserType other than "PASSENGER" (case-insensitive) sets ratedByPassenger.
                firestore.runBatch { batch ->
                    batch.set(ratingRef, ratingDoc)
                    batch.update(firestore.collection("private_ride_requests").document(tripId), fieldToUpdate, true)
                    // Borrar el activeTripId del usuario en su perfil.
                    batch.update(firestore.collection("users").document(currentUserId), "activeTripId", FieldValue.delete())
                }.await()
                Log.i("TripRatingVM", "Rating document successfully written to 'trip_ratings'.")
                Log.i("TripRatingVM", "Trip document $tripId updated with '$fieldToUpdate = true'.")
                Log.i("TripRatingVM", "activeTripId eliminado del perfil del usuario $currentUserId.")

                // The flag is reset before onSuccess so a callback that navigates away does not
                // leave the state submitting.
                _uiState.update { it.copy(isSubmitting = false) }

                // Invocar el callback de éxito.
                onSuccess()

            } catch (e: Exception) {
                Log.e("TripRatingVM", "Error submitting rating: ${e.message}", e)
                // Any failure in the three writes ends here and re-enables submission.
                _uiState.update { it.copy(isSubmitting = false, errorMessage = "Error al enviar la calificación.") }
            }
        }
    }

}
