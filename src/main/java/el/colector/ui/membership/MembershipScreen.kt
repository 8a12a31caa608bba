/*
 * Collects MembershipViewModel's uiState and sends the typed code to activateMembership when the
 * button is pressed. The code is held only in this screen's local state. Loading, error, success
 * and activation status all come from the view model. Once the view model reports an active
 * membership, the screen disables input and tells the caller through onPaymentSuccess.
 */
package el.colector.ui.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel

/**
 * Pantalla de membresía: el usuario ingresa su código de 16 dígitos para activarla, o pide uno por WhatsApp.
 *
 * @param title Título de la barra superior.
 * @param onPaymentSuccess Se llama una vez cuando la membresía queda activada.
 * @param onNavigateBack Vuelve atrás; si es null (pantalla bloqueante) no se muestra el botón de volver.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MembershipScreen(
    title: String,
    onPaymentSuccess: () -> Unit,
    onNavigateBack: (() -> Unit)?,
    viewModel: MembershipViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    // Plain remember, so the typed code is lost on a configuration change.
    var code by remember { mutableStateOf("") }

    // The effect is keyed on membershipActive, so it runs again only when that flag changes, not
    // on each recomposition. onPaymentSuccess fires once for each change to true. If the screen
    // opens with the flag already true, it fires right away.
    LaunchedEffect(uiState.membershipActive) {
        if (uiState.membershipActive) onPaymentSuccess()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    if (onNavigateBack != null) {
                        IconButton(onClick = onNavigateBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                        }
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each keystroke calls clearMessages, so an old error or success message disappears
            // while the user edits.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it; viewModel.clearMessages() },
                label = { Text("Código de membresía") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                enabled = !uiState.membershipActive,
                isError = uiState.error != null
            )

            // The code is sent exactly as typed, with no local check of its length or digits.
            Button(
                onClick = { viewModel.activateMembership(code) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !uiState.isLoading && !uiState.membershipActive
            ) {
                // While a request runs, the spinner takes the place of the label inside the
                // button.
                if (uiState.isLoading) CircularProgressIndicator() else Text("Activar membresía")
            }

            uiState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            uiState.successMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

            // Stays enabled in every state, including after activation.
            OutlinedButton(onClick = { viewModel.openWhatsApp() }, modifier = Modifier.fillMaxWidth()) {
                Text("Contactar por WhatsApp")
            }
        }
    }
}
