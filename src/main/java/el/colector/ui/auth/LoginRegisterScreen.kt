/*
 * Builds a single Compose screen that switches between signing in and creating an account, with
 * the mode held in the local flag `isLoginMode`. Field text, visibility toggles and the terms
 * checkbox live in local saveable state. Loading, error text and the identity card URI are
 * collected from `AuthViewModel` flows, so every change there recomposes the screen. The main
 * button clears the old error, checks the inputs, and then calls `loginUser` or `registerUser`;
 * only a successful login calls `onNavigateToHome`. A shared pair of dialog states lets
 * `IdentityCardInput` raise the image-picker warning that this screen draws.
 */
package el.colector.ui.auth

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import el.colector.R

/**
 * Pantalla de Login y Registro para la aplicación.
 *
 * Esta pantalla maneja la autenticación de usuarios permitiendo iniciar sesión
 * con credenciales existentes o crear una nueva cuenta. Incluye campos para correo
 * electrónico, contraseña y confirmación de contraseña, además de la capacidad de cargar
 * una foto de la tarjeta de identidad en el proceso de registro.
 *
 * @param authViewModel El ViewModel que gestiona la lógica de autenticación. Por defecto,
 * se obtiene una instancia a través de `hiltViewModel()`. Observará el `AuthScreenState` para la UI.
 * @param onNavigateToHome Callback que se invoca para navegar a la pantalla principal
 * después de un inicio de sesión exitoso.
 */
@Composable
fun LoginRegisterScreen(
    authViewModel: AuthViewModel = hiltViewModel(),
    onNavigateToHome: () -> Unit,
) {
    // Estados locales para la UI (nivel de pantalla)
    var email by rememberSaveable { mutableStateOf("") }
    // These use `rememberSaveable`, so typed text and the visibility toggles survive activity
    // recreation such as rotation. The password values are kept in that saved state.
    var password by rememberSaveable { mutableStateOf("") }
    var isPasswordVisible by rememberSaveable { mutableStateOf(false) }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var isConfirmPasswordVisible by rememberSaveable { mutableStateOf(false) } // Estado de visibilidad para Confirm Password
    // Starts in login mode; the toggle button at the bottom is the only place that flips it.
    var isLoginMode by rememberSaveable { mutableStateOf(true) }
    var areTermsAccepted by rememberSaveable { mutableStateOf(false) }


    // Estados observados desde el ViewModel
    val currentAuthScreenState by authViewModel.authState.collectAsState()
    // Both values are read from the latest collected snapshot on each recomposition. A null
    // `authErrorMsg` means no message is shown and no field is marked as an error.
    val isLoading = currentAuthScreenState.isLoadingAuth
    val currentAuthError = currentAuthScreenState.authErrorMsg

    // Observar la URI de la tarjeta de identidad para el registro
    val identityCardUriForRegistration by authViewModel.identityCardUriForRegistration.collectAsState()

    // Estados del aviso cuando no hay aplicación para elegir imágenes
    val showImagePickerErrorDialog = remember { mutableStateOf(false) }
    // These use plain `remember`, not `rememberSaveable`, so a pending picker warning is lost if
    // the activity is recreated.
    val imagePickerErrorMessage = remember { mutableStateOf("") }


    if (showImagePickerErrorDialog.value) {
        AlertDialog(
            onDismissRequest = { showImagePickerErrorDialog.value = false },
            confirmButton = {
                TextButton(onClick = { showImagePickerErrorDialog.value = false }) {
                    Text("Entendido")
                }
            },
            title = { Text("Aviso de Permiso") },
            text = { Text(imagePickerErrorMessage.value) }
        )
    }

    // `verticalScroll` lets the longer register layout scroll on short screens while
    // `Arrangement.Center` centres it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // `padding` comes after `size`, so the 24dp bottom gap is taken from inside the 320dp box
        // rather than added below it.
        Image(
            painter = painterResource(id = R.drawable.logo_colector),
            contentDescription = "Logo de El Colector",
            modifier = Modifier
                .size(320.dp)
                .padding(bottom = 24.dp)
        )

        Text(
            if (isLoginMode) "Iniciar Sesión" else "Crear Cuenta",
            color = Color(0xE31976D2),
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(Modifier.height(24.dp))

        OutlinedTextField(
            value = email,
            onValueChange = { email = it.trim() },
            label = { Text("Correo Electrónico") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            isError = currentAuthError != null && (currentAuthError.contains("correo", ignoreCase = true) || currentAuthError.contains("formato de correo", ignoreCase = true))
        )
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Contraseña") },
            singleLine = true,
            visualTransformation = if (isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { isPasswordVisible = !isPasswordVisible }) {
                    Icon(
                        imageVector = if (isPasswordVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                        contentDescription = if (isPasswordVisible) "Ocultar contraseña" else "Mostrar contraseña"
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth(),
            isError = currentAuthError != null && currentAuthError.contains("contraseña", ignoreCase = true) && !currentAuthError.contains("no coinciden", ignoreCase = true)
        )
        Spacer(Modifier.height(16.dp))

        if (!isLoginMode) {
            OutlinedTextField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                label = { Text("Confirmar Contraseña") },
                singleLine = true,
                visualTransformation = if (isConfirmPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { isConfirmPasswordVisible = !isConfirmPasswordVisible }) {
                        Icon(
                            imageVector = if (isConfirmPasswordVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                            contentDescription = if (isConfirmPasswordVisible) "Ocultar contraseña" else "Mostrar contraseña"
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                isError = (password != confirmPassword && confirmPassword.isNotEmpty()) || (currentAuthError != null && (currentAuthError.contains("no coinciden", ignoreCase = true) || currentAuthError.contains("contraseñas no coinciden", ignoreCase = true)))
            )
            Spacer(Modifier.height(16.dp))


            // The URI is read from and written back to the view model, not to local state.
            // Switching modes resets it through `setIdentityCardUriForRegistration(null)`. The URI
            // is not passed to `registerUser` here.
            IdentityCardInput(
                currentImageUri = identityCardUriForRegistration,

                onNewUriConfirmed = { authViewModel.setIdentityCardUriForRegistration(it) },
                // Pasa los estados del aviso que IdentityCardInput necesita
                showImagePickerErrorDialog = showImagePickerErrorDialog,
                imagePickerErrorMessage = imagePickerErrorMessage
            )
            Spacer(Modifier.height(24.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.fillMaxWidth()
            ) {
                Checkbox(
                    checked = areTermsAccepted,
                    onCheckedChange = { areTermsAccepted = it }
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Acepto los Términos y Condiciones",

                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Spacer(Modifier.height(24.dp))
        }

        if (isLoading) {
            CircularProgressIndicator()
            Spacer(Modifier.height(16.dp))
        }

        if (currentAuthError != null) {
            Text(
                currentAuthError,
                color = if (currentAuthError.startsWith("¡Éxito!")) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(bottom = 8.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }

        // `clearAuthError` runs first, so a stale message is gone before validation or a new
        // request sets its own.
        Button(
            onClick = {
                authViewModel.clearAuthError()
                if (isLoginMode) {
                    Log.d("LoginRegisterScreen", "Botón Login presionado. Email: $email")
                    // Only this success callback navigates away; nothing in the register branch
                    // calls `onNavigateToHome`.
                    authViewModel.loginUser(email, password, onSuccessLoginCallback = {
                        Log.d("LoginRegisterScreen", "Login exitoso para: $email")
                        onNavigateToHome()
                    })
                } else { // Modo Registro
                    if (password != confirmPassword) {
                        authViewModel.setCustomAuthError("Las contraseñas no coinciden.")
                        return@Button
                    }
                    if (!areTermsAccepted) {
                        authViewModel.setCustomAuthError("Debes aceptar los términos y condiciones.")
                        return@Button
                    }
                    // Validación adicional para campos no vacíos
                    if (email.isBlank() || password.isBlank()) {
                        authViewModel.setCustomAuthError("Correo y contraseña no pueden estar vacíos para el registro.")
                        return@Button
                    }

                    // The role and empty profile map are passed unchanged to `registerUser`.
                    val defaultRoleAfterRegistration = "UNKNOWN" // Rol temporal
                    val initialProfileDataForRegistration: Map<String, Any> = emptyMap()

                    authViewModel.registerUser(
                        email = email,
                        password = password,
                        userRole = defaultRoleAfterRegistration,
                        additionalProfileData = initialProfileDataForRegistration,
                        onSuccess = {
                            Log.d("LoginRegisterScreen", "Registro exitoso para: $email")
                        },
                        onError = { errorMessage: String ->
                            // El error se mostrará a través de currentAuthError
                            authViewModel.setCustomAuthError(errorMessage)
                        }
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = if (isLoginMode) {
                !isLoading && email.isNotBlank() && password.isNotBlank()
            } else {
                // Registration also needs accepted terms and an exact match. Password "abc" with
                // confirm "abd" keeps the button disabled even with every field filled.
                !isLoading && areTermsAccepted && email.isNotBlank() && password.isNotBlank() && confirmPassword.isNotBlank() && password == confirmPassword
            }
        ) {
            Text(if (isLoginMode) "Iniciar Sesión" else "Crear Cuenta")
        }

        // Declared inside the `Column` but saveable, so an open reset dialog reopens after
        // recreation.
        var showResetPasswordDialog by rememberSaveable { mutableStateOf(false) }

        if (isLoginMode) {
            Spacer(Modifier.height(8.dp))
            Text(

                text = "¿Olvidaste tu contraseña?",
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier
                    .padding(vertical = 8.dp)
                    .clickable {
                        // Limpiar errores previos de auth si se abre el diálogo
                        authViewModel.clearAuthError()
                        // The auth error is cleared before the dialog opens, so an old login error
                        // does not stay visible behind it.
                        showResetPasswordDialog = true
                    })
        }

        Spacer(Modifier.height(12.dp))
        // The mode is flipped first, then the view model's error is cleared. After that the
        // fields, the terms checkbox and the stored identity card URI are reset. The password
        // visibility toggles are left as they were.
        TextButton(
            onClick = {
                isLoginMode = !isLoginMode
                authViewModel.clearAuthError()
                email = ""
                password = ""
                confirmPassword = ""
                areTermsAccepted = false
                authViewModel.setIdentityCardUriForRegistration(null)
            }
        ) {
            Text(
                if (isLoginMode)
                    "¿No tienes cuenta? Crea una"
                else
                    "Ya tengo cuenta. Iniciar Sesión"
            )
        }

        if (showResetPasswordDialog) {
            // Plain `remember` inside the `if` is dropped whenever the dialog leaves composition,
            // so each opening starts with an empty email rather than reusing the login field.
            var resetEmail by remember { mutableStateOf("") }

            AlertDialog(
                onDismissRequest = { showResetPasswordDialog = false },
                title = { Text("Restablecer Contraseña") },

                text = {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("Introduce tu correo y te enviaremos un enlace para restablecer tu contraseña.")
                        Spacer(modifier = Modifier.height(16.dp))
                        OutlinedTextField(
                            value = resetEmail,
                            onValueChange = { resetEmail = it },
                            label = { Text("Correo Electrónico") },
                            singleLine = true
                        )
                    }
                },
                confirmButton = {
                    Button(
                        onClick = {
                            resetPasswordClick(authViewModel,resetEmail)
                            showResetPasswordDialog = false // Cerrar el diálogo
                        },
                        enabled = resetEmail.isNotBlank()
                    ) {
                        Text("Enviar Correo de Restablecimiento")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showResetPasswordDialog = false }) {
                        Text("Cancelar")
                    }
                }
            )
        }
    }
}



/**
 * No ViewModel is passed here, so the default hiltViewModel() call builds an AuthViewModel for the
 * preview as well.
 */
@Preview(showBackground = true)
@Composable
fun LoginRegisterScreenPreview() {
    MaterialTheme {
        // The empty lambda means a successful login in the preview does not navigate anywhere.
        LoginRegisterScreen(
            onNavigateToHome = {}
        )
    }
}
