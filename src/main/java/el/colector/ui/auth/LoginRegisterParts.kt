package el.colector.ui.auth

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * The registration form's identity-card photo: picks an image from the device and hands its Uri
 * to onNewUriConfirmed (null when removed). Without an app to pick from, the caller's error dialog
 * is raised.
 */
@Composable
fun IdentityCardInput(
    currentImageUri: Uri?,
    onNewUriConfirmed: (Uri?) -> Unit,
    showImagePickerErrorDialog: MutableState<Boolean>,
    imagePickerErrorMessage: MutableState<String>
) {
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onNewUriConfirmed(uri)
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = {
            try {
                imagePicker.launch("image/*")
            } catch (e: ActivityNotFoundException) {
                imagePickerErrorMessage.value = "No hay una aplicación para elegir imágenes."
                showImagePickerErrorDialog.value = true
            }
        }) {
            Text(if (currentImageUri == null) "Foto de la cédula (opcional)" else "Cambiar foto de la cédula")
        }
        if (currentImageUri != null) {
            TextButton(onClick = { onNewUriConfirmed(null) }) { Text("Quitar") }
        }
    }
}

/** The reset dialog's confirm button: asks AuthViewModel to send the reset email. */
fun resetPasswordClick(authViewModel: AuthViewModel, email: String) {
    authViewModel.sendPasswordResetEmail(email)
}
