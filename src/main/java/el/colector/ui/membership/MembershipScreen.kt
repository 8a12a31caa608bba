package el.colector.ui.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel

/**
 * Membership activation with a code, and a contact link to get one. onPaymentSuccess runs once the
 * code is accepted; without onNavigateBack the screen can't be left (blocking).
 */
@Composable
fun MembershipScreen(
    title: String,
    onPaymentSuccess: () -> Unit,
    onNavigateBack: (() -> Unit)?,
    viewModel: MembershipViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    var code by remember { mutableStateOf("") }

    LaunchedEffect(uiState.isActivationSuccessful) {
        if (uiState.isActivationSuccessful) onPaymentSuccess()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        Text("Ingresa tu código de membresía de 16 caracteres.", textAlign = TextAlign.Center)
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.trim(); viewModel.clearMessages() },
            label = { Text("Código de membresía") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        uiState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        uiState.successMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        Button(
            onClick = { viewModel.activateMembership(code) },
            enabled = !uiState.isLoading && code.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) {
            if (uiState.isLoading) CircularProgressIndicator() else Text("Activar membresía")
        }
        OutlinedButton(onClick = { viewModel.openWhatsApp() }, modifier = Modifier.fillMaxWidth()) {
            Text("Obtener un código por WhatsApp")
        }
        onNavigateBack?.let { TextButton(onClick = it) { Text("Volver") } }
    }
}
