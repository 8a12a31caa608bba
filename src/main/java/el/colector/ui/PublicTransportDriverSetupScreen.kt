/*
 * Collects a public-transport driver's name, phone, city, route code and acceptance of the terms
 * in local Compose state, then saves them through PublicDriverSetupAction. The route itself is
 * picked elsewhere: onNavigateToRouteSearch leaves the screen, and the caller passes the chosen
 * route back in as selectedRoute, which fills in the code field. The action receives every field
 * state, formError, checkingRouteCode, routeName and a completion lambda. That lambda reports the
 * four personal fields to onSetupComplete. The save button is disabled and shows a spinner while
 * the caller's isLoading or the local checkingRouteCode is true.
 */
package el.colector.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import el.colector.CityChangeHandler
import el.colector.FirstNameChangeHandler
import el.colector.LastNameChangeHandler
import el.colector.PhoneNumberChangeHandler
import el.colector.PublicDriverSetupAction
import el.colector.RouteCodeChangeHandler
import el.colector.TermsAcceptedHandler
import el.colector.model.RouteInfo

/**
 * Setup of a driver associated to a public-transport route: his personal data, the route (picked
 * through route search, which fills in its code) and the terms. Saving checks the form and the
 * route code (PublicDriverSetupAction), then hands onSetupComplete the keys firstName, lastName,
 * phoneNumber and city; the route is the selectedRoute the caller holds.
 */
@Composable
fun PublicTransportDriverSetupScreen(
    onSetupComplete: (Map<String, Any>) -> Unit,
    isLoading: Boolean,
    selectedRoute: RouteInfo?,
    onNavigateToRouteSearch: () -> Unit,
    errorMessage: String?
) {
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val phoneNumber = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    // Keyed on selectedRoute, so each new route rebuilds this state. A code typed by hand is
    // replaced by the new route's code, or cleared when that route's code is null.
    val routeCode = remember(selectedRoute) { mutableStateOf(selectedRoute?.code.orEmpty()) }
    val termsAccepted = remember { mutableStateOf(false) }
    // This is the screen's own validation message. It takes precedence over the caller's
    // errorMessage when both are set.
    val formError = remember { mutableStateOf<String?>(null) }
    val checkingRouteCode = remember { mutableStateOf(false) }
    // This is never read here; it is only handed to the action together with the other states.
    val routeName = remember { mutableStateOf<String?>(null) }
    // The context is read during composition because the click handler built below is not
    // composable and cannot read LocalContext itself.
    val context = LocalContext.current

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Conductor de Transporte Público", style = MaterialTheme.typography.headlineSmall)

        // When a route has no code, the text shows "S/C" in its place.
        Text(
            selectedRoute?.let { "Ruta: ${it.name} (${it.code ?: "S/C"})" } ?: "Aún no has seleccionado tu ruta.",
            style = MaterialTheme.typography.titleMedium
        )
        OutlinedButton(onClick = onNavigateToRouteSearch, modifier = Modifier.fillMaxWidth()) {
            Text(if (selectedRoute == null) "Buscar mi ruta" else "Cambiar ruta")
        }

        // Each handler wraps its own MutableState, and the field shows that same state, so typing
        // writes straight into the value the action reads.
        OutlinedTextField(firstName.value, FirstNameChangeHandler(firstName), Modifier.fillMaxWidth(), label = { Text("Nombre*") }, singleLine = true)
        OutlinedTextField(lastName.value, LastNameChangeHandler(lastName), Modifier.fillMaxWidth(), label = { Text("Apellido*") }, singleLine = true)
        OutlinedTextField(
            phoneNumber.value, PhoneNumberChangeHandler(phoneNumber), Modifier.fillMaxWidth(), label = { Text("Teléfono*") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        OutlinedTextField(city.value, CityChangeHandler(city), Modifier.fillMaxWidth(), label = { Text("Ciudad*") }, singleLine = true)
        OutlinedTextField(routeCode.value, RouteCodeChangeHandler(routeCode), Modifier.fillMaxWidth(), label = { Text("Código de la ruta*") }, singleLine = true)

        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = termsAccepted.value, onCheckedChange = TermsAcceptedHandler(termsAccepted))
            Text("Acepto los términos y condiciones")
        }

        (formError.value ?: errorMessage)?.let {
            // Only one message shows at a time, with formError checked first.
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        // The action is rebuilt on every recomposition, so it always holds the uid as read at that
        // moment.
        Button(
            onClick = PublicDriverSetupAction(
                FirebaseAuth.getInstance().currentUser?.uid, FirebaseFirestore.getInstance(), formError,
                firstName, lastName, phoneNumber, city, routeCode, termsAccepted, checkingRouteCode, routeName, context
            ) {
                // The values are read when the lambda runs, so they are the latest typed text. The
                // route code is not in the map; the caller keeps the route in selectedRoute.
                onSetupComplete(
                    mapOf(
                        "firstName" to firstName.value,
                        "lastName" to lastName.value,
                        "phoneNumber" to phoneNumber.value,
                        "city" to city.value
                    )
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading && !checkingRouteCode.value
        ) {
            // The spinner replaces the label for either flag, matching the enabled rule above.
            if (isLoading || checkingRouteCode.value) CircularProgressIndicator() else Text("GUARDAR Y CONTINUAR")
        }
    }
}
