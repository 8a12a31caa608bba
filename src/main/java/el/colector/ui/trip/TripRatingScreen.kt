/*
 * Loads the trip document straight from Firestore once per tripId and shows a spinner until it
 * arrives. It then shows either an already-rated message or a form with five stars and a comment
 * field. The chosen star count and the comment live in remembered local state. The submit step is
 * handed to TripRatingViewModel, whose uiState supplies the submitting flag and the error text
 * shown above the button. FirebaseAuth and FirebaseFirestore come in as parameters, so the
 * screen's own reads use whatever instances the caller passes.
 */
package el.colector.ui.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import el.colector.model.PrivateRideRequest
import kotlinx.coroutines.tasks.await

/**
 * Calificación de un viaje terminado (ruta trip_rating_screen/{tripId}). Quien califica es el
 * usuario logueado: el conductor del viaje califica al pasajero y cualquier otro al conductor.
 * Cada lado califica una vez: con su marca ratedByDriver / ratedByPassenger puesta no se muestra
 * el formulario.
 */
@Composable
fun TripRatingScreen(
    tripId: String,
    onRatingFinished: () -> Unit,
    auth: FirebaseAuth,
    firestore: FirebaseFirestore,
    viewModel: TripRatingViewModel = hiltViewModel()
) {
    // Only isSubmitting and errorMessage are read from this state.
    val uiState by viewModel.uiState.collectAsState()
    // Null until the load below finishes; it drives the spinner.
    var trip by remember { mutableStateOf<PrivateRideRequest?>(null) }
    // 0 means no star has been chosen yet, and it keeps the submit button disabled.
    var rating by remember { mutableIntStateOf(0) }
    var comment by remember { mutableStateOf("") }

    // Keyed on tripId, so a new id starts a new load. toObject gives null for a missing document,
    // which leaves trip null and the spinner showing.
    LaunchedEffect(tripId) {
        trip = firestore.collection("private_ride_requests").document(tripId).get().await()
            .toObject(PrivateRideRequest::class.java)
    }

    // Null when nobody is signed in; submit then sends an empty string as ratedByUserId.
    val userId = auth.currentUser?.uid
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // trip is a delegated var, so it is copied to a local before the null check to get a smart
        // cast.
        val currentTrip = trip
        if (currentTrip == null) {
            CircularProgressIndicator()
            // return@Column ends the column's content here, so nothing below is composed until the
            // trip has loaded.
            return@Column
        }
        val isDriver = currentTrip.driverId == userId
        // Comparing with true treats a missing (null) flag as not yet rated.
        val alreadyRated = if (isDriver) currentTrip.ratedByDriver == true else currentTrip.ratedByPassenger == true
        if (alreadyRated) {
            Text("Ya calificaste este viaje.")
            Button(onClick = onRatingFinished) { Text("Volver") }
            return@Column
        }

        Text(
            text = if (isDriver) "Califica a tu pasajero" else "Califica a tu conductor",
            style = MaterialTheme.typography.headlineSmall
        )
        // Tapping star n sets rating to n. Stars up to rating are tinted amber and the rest grey,
        // so rating 3 lights stars 1 to 3.
        Row {
            (1..5).forEach { star ->
                IconButton(onClick = { rating = star }) {
                    Icon(
                        Icons.Filled.Star,
                        contentDescription = "$star estrellas",
                        tint = if (star <= rating) Color(0xFFFFC107) else Color.LightGray
                    )
                }
            }
        }
        OutlinedTextField(
            value = comment,
            onValueChange = { comment = it },
            label = { Text("Comentario (opcional)") },
            modifier = Modifier.fillMaxWidth()
        )
        // The view model's error, if any, is shown under the comment field and stays until its
        // state changes.
        uiState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(modifier = Modifier.height(16.dp))
        // A blank comment is sent as null. ratedUserType names the role of the person being rated,
        // the opposite of the rater's, and ratedUserId is taken from the trip, with "" when that
        // id is missing. The button is enabled only with at least one star and while no submission
        // is in flight, which blocks repeat taps during isSubmitting.
        Button(
            onClick = {
                viewModel.submitRating(
                    tripId = tripId,
                    rating = rating,
                    comment = comment.ifBlank { null },
                    ratedByUserId = userId ?: "",
                    ratedUserType = if (isDriver) "PASSENGER" else "DRIVER",
                    ratedUserId = (if (isDriver) currentTrip.passengerId else currentTrip.driverId) ?: "",
                    onSuccess = onRatingFinished
                )
            },
            enabled = rating > 0 && !uiState.isSubmitting,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Enviar calificación")
        }
    }
}
