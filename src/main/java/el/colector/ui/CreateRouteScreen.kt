/*
 * Shows a form for a route code and a visible name, and saves them as a new document in the
 * Firestore "publicTransportRoutes" collection. The new route is linked to the signed-in user's
 * UID and starts as pending approval. Three remembered values hold the two inputs and the isSaving
 * flag. While the write is in progress, isSaving disables the button and shows a spinner, and each
 * outcome of the write resets it. onRouteCreated is called only after the write succeeds. A
 * preview renders the screen with the default Firebase instances and a no-op callback.
 */
package el.colector.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import el.colector.ui.theme.ColectorTheme
import java.util.Locale

@Composable
fun CreateRouteScreen(
    onRouteCreated: () -> Unit,
    auth: FirebaseAuth,
    firestore: FirebaseFirestore
) {
    val context: Context = LocalContext.current
    // remember keeps these values across recompositions but not across a configuration change,
    // because it is not rememberSaveable.
    var codigoRuta by remember { mutableStateOf("") }
    var nombreRutaVisible by remember { mutableStateOf("") }
    // True from the moment a valid submit starts until the write succeeds or fails. While true,
    // the button is disabled, so the user cannot start a second write.
    var isSaving by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "Crear Nueva Ruta",
            style = MaterialTheme.typography.headlineMedium
        )
        Spacer(modifier = Modifier.height(24.dp))

        OutlinedTextField(
            value = codigoRuta,
            onValueChange = { codigoRuta = it },
            label = { Text("Código Único de la Ruta") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        Spacer(modifier = Modifier.height(16.dp))

        OutlinedTextField(
            value = nombreRutaVisible,
            onValueChange = { nombreRutaVisible = it },
            label = { Text("Nombre Visible de la Ruta") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        Spacer(modifier = Modifier.height(24.dp))

        Button(
            onClick = {
                if (codigoRuta.isBlank() || nombreRutaVisible.isBlank()) {
                    // isBlank treats whitespace-only input such as "   " as empty. Input with text
                    // is not trimmed, so " ab1 " is saved with its spaces, as " AB1 ".
                    Toast.makeText(context, "Por favor, completa todos los campos.", Toast.LENGTH_SHORT).show()
                } else {
                    // This is set before the user check, so the null-user branch below has to turn
                    // it off again before returning.
                    isSaving = true
                    // currentUser is null when no user is signed in, and then no route is written.
                    val masterUID = auth.currentUser?.uid // Obtener el UID del usuario actual (Maestro)

                    if (masterUID == null) {
                        isSaving = false
                        Toast.makeText(context, "Error: No se pudo obtener el ID del usuario.", Toast.LENGTH_SHORT).show()
                        // The label leaves only the onClick lambda passed to Button, so nothing is
                        // sent to Firestore.
                        return@Button
                    }

                    // Guardar en Firestore
                    val routeData = hashMapOf(
                        "codigoRuta" to codigoRuta.uppercase(), // Convertir a mayúsculas
                        "routeName" to nombreRutaVisible,
                        // What route search matches: the code in keywords, the name by prefix.
                        "keywords" to listOf(codigoRuta.lowercase(Locale.ROOT)),
                        "nameLowercase" to nombreRutaVisible.lowercase(Locale.ROOT),
                        "masterUid" to masterUID, // Vincular la ruta con el Maestro
                        "statusRuta" to "pendiente_aprobacion", // Estado inicial
                        "creationDate" to FieldValue.serverTimestamp() // Fecha de creación
                    )

                    // The code is stored uppercased, so "ab1" and "AB1" are saved as the same
                    // value. The visible name is stored as typed. The creationDate value is set by
                    // the server, not by the device clock.
                    firestore.collection("publicTransportRoutes")
                        .add(routeData)
                        .addOnSuccessListener {
                            // The spinner stays up until this listener or the failure listener
                            // runs. The code sets no timeout of its own.
                            isSaving = false
                            Toast.makeText(context, "Ruta creada. Pendiente de aprobación.", Toast.LENGTH_LONG).show()
                            // This runs only after Firestore confirms the add, so the caller moves
                            // on only once the document exists.
                            onRouteCreated() // Llamar al callback
                        }
                        .addOnFailureListener { e ->
                            isSaving = false
                            // The text is built from the exception message. If that message is
                            // null, the template inserts the word "null".
                            Toast.makeText(context, "Error al crear ruta: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSaving
        ) {
            if (isSaving) {
                // The 24dp spinner takes the place of the label while isSaving is true.
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                Text("Guardar Ruta")
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun CreateRouteScreenPreview() {
    // The screen is wrapped in the app theme so the preview uses the same typography and colors.
    ColectorTheme {
        CreateRouteScreen(
            onRouteCreated = {},
            auth = FirebaseAuth.getInstance(),
            firestore = FirebaseFirestore.getInstance()
        )
    }
}
