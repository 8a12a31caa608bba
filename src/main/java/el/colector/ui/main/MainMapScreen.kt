package el.colector.ui.main

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import el.colector.MainViewModel
import el.colector.model.PrivateVehicleType
import el.colector.model.UserRole
import el.colector.ui.MainScreen
import el.colector.ui.auth.AuthViewModel

// Constante de TAG para los logs de este archivo
private const val TAG_MAP_SCREEN = "MainMapScreen_Host"

/**
 * Composable que actúa como host principal para la pantalla del mapa y las funcionalidades de navegación.
 *
 * Se encarga de:
 * 1. Recolectar el estado de autenticación de [AuthViewModel] y el estado de la UI de [MainViewModel].
 * 2. Disparar la carga inicial de datos de usuario y estado del conductor en [MainViewModel].
 * 3. Mostrar un indicador de carga mientras se obtienen los datos necesarios.
 * 4. Una vez que los datos principales (usuario autenticado, email, rol) están listos, renderiza [MainScreen].
 * 5. Propagar eventos de navegación y otros eventos clave a sus acciones correspondientes.
 *
 * @param mainViewModel ViewModel principal para la lógica del mapa y rol de usuario.
 * @param authViewModel ViewModel para la gestión de autenticación.
 * @param navController Controlador de navegación para la app.
 * @param onSignOutMain Callback para cerrar sesión.
 * @param onNavigateToProfileMain Callback para navegar al perfil de usuario.
 * @param onNavigateToCreateRouteMain Callback para navegar a la creación de ruta.
 * @param onNavigateToRequestPrivateRideMain Callback para navegar a la solicitud de viaje privado.
 * @param onNavigateToGame Callback para navegar al juego.
 * @param arePermissionsGranted Indica si los permisos necesarios están concedidos.
 * @param onRequestPermissions Callback para solicitar permisos.
 */
@Composable
fun MainMapScreen(
    mainViewModel: MainViewModel = hiltViewModel(),
    authViewModel: AuthViewModel = hiltViewModel(),
    navController: NavHostController,
    onSignOutMain: () -> Unit,
    onNavigateToProfileMain: () -> Unit,
    onNavigateToCreateRouteMain: () -> Unit,
    onNavigateToRequestPrivateRideMain: (PrivateVehicleType) -> Unit,
    onNavigateToGame: () -> Unit,
    arePermissionsGranted: Boolean,
    onRequestPermissions: () -> Unit
) {
    val authUiState by authViewModel.authState.collectAsState()
    // When currentUser is null, both userId and currentUserEmail become null.
    val currentUser = authUiState.currentUser
    val userId = currentUser?.uid
    // The email can be null even when the uid is not. That case leaves the loader up with the
    // email message.
    val currentUserEmail = currentUser?.email // Obtiene el email para pasarlo a MainScreen

    // This runs on every recomposition, not only when the auth state changes.
    Log.d(
        TAG_MAP_SCREEN,
        "MainMapScreen RECOMPOSING: currentUser is ${if (currentUser == null) "NULL" else "NOT NULL (UID: $userId)"}, Email: $currentUserEmail, Auth isLoading: ${authUiState.isLoadingAuth}"
    )

    // MainScreen stays hidden while userRole is UNKNOWN, however long auth has been finished.
    val mainUiState by mainViewModel.uiState.collectAsState()

    // Efecto para disparar la carga inicial de datos cuando el ID de usuario cambia
    // o cuando cambia el estado de carga de la autenticación.
    LaunchedEffect(userId, authUiState.isLoadingAuth) {
        // The effect restarts only when userId or isLoadingAuth changes. Each restart can send the
        // load event again, for example after another uid signs in. A recomposition with the same
        // keys sends nothing.
        Log.d(
            TAG_MAP_SCREEN,
            "LAUNCHED EFFECT: Triggered. providedUserId: $userId, isLoadingAuth: ${authUiState.isLoadingAuth}"
        )
        // Solo procede si la autenticación ha finalizado y tenemos un ID de usuario.
        if (!authUiState.isLoadingAuth && userId != null) {
            // The event needs only a finished auth and a uid. A user with a null email still
            // triggers the load, but the loader keeps showing.
            Log.i(
                TAG_MAP_SCREEN,
                "LAUNCHED EFFECT: Condiciones CUMPLIDAS. Enviando LoadInitialUserDataAndDriverStatus para UID: $userId"
            )
            // Dispara la carga inicial de datos del usuario y estado del conductor en MainViewModel.
            mainViewModel.onEvent(MainMapEvent.LoadInitialUserDataAndDriverStatus(userId))
        } else if (authUiState.isLoadingAuth) {
            Log.d(
                TAG_MAP_SCREEN,
                "LAUNCHED EFFECT: Aún cargando autenticación (isLoadingAuth: true). No se envía evento."
            )
        } else {
            Log.d(
                TAG_MAP_SCREEN,
                "LAUNCHED EFFECT: providedUserId es NULL y no cargando auth. No se envía evento."
            )
        }
    }

    Log.d(
        TAG_MAP_SCREEN,
        "MainViewModel mainUiState (después de LaunchedEffect y recolección): UserRole: ${mainUiState.userRole}, DriverType: ${mainUiState.driverType}, isDriverModeActive: ${mainUiState.isDriverModeActive}"
    )

    // Condición para mostrar MainScreen:
    // 1. La autenticación debe haber finalizado (no isLoadingAuth).
    // 2. El ID de usuario debe estar disponible.
    // 3. El email del usuario debe estar disponible.
    // 4. El rol del usuario debe haberse determinado (no UNKNOWN).
    if (!authUiState.isLoadingAuth && userId != null && currentUserEmail != null && mainUiState.userRole != UserRole.UNKNOWN) {
        // Inside this branch userId and currentUserEmail are smart-cast to non-null. A null
        // driverType or publicDriverSubRole is passed on as an empty string.
        Log.d(
            TAG_MAP_SCREEN,
            "CONDICIONES CUMPLIDAS para mostrar MainScreen. UserRole: ${mainUiState.userRole}"
        )
        // Renderiza MainScreen con todos los datos y callbacks necesarios.
        MainScreen(
            userEmail = currentUserEmail, // Se pasa el email directamente
            userId = userId,
            userRole = mainUiState.userRole,
            driverType = mainUiState.driverType ?: "",
            publicDriverSubRole = mainUiState.publicDriverSubRole ?: "",
            isMasterApprovedByAdmin = mainUiState.masterIsApprovedByAdmin,
            mainViewModel = mainViewModel,
            authViewModel = authViewModel,
            navController = navController,
            onNavigateToProfile = onNavigateToProfileMain,
            onNavigateToInfoScreen = { Log.d(TAG_MAP_SCREEN, "Information_Screen solicitado desde MainScreen (dentro de MainMapScreen) - Sin acción definida en MainMapScreen para esto.") },
            onLogout = onSignOutMain,
            onNavigateToCreateRoute = onNavigateToCreateRouteMain,
            hasLocationPermission = arePermissionsGranted,
            onRequestLocationPermission = onRequestPermissions
        )
    } else {
        // Muestra un indicador de progreso mientras se esperan los datos necesarios.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                // The branches are checked in the same order as the show condition, so the message
                // names the first unmet requirement. For example, while auth is loading with a
                // null uid, the text is "Autenticando usuario...", not the uid message.
                val loadingMessage = when {
                    authUiState.isLoadingAuth -> {
                        // The logs inside these branches repeat on every recomposition while the
                        // loader is shown.
                        Log.d(
                            TAG_MAP_SCREEN,
                            "Mostrando loader: isLoadingAuth es true."
                        )
                        "Autenticando usuario..."
                    }

                    userId == null -> {
                        Log.d(
                            TAG_MAP_SCREEN,
                            "Mostrando loader: providedUserId es null (después de auth)."
                        )
                        "Esperando información del usuario..."
                    }

                    currentUserEmail == null -> {
                        Log.d(
                            TAG_MAP_SCREEN,
                            "Mostrando loader: userEmail es null."
                        )
                        "Obteniendo email del usuario..."
                    }

                    mainUiState.userRole == UserRole.UNKNOWN -> {
                        Log.d(
                            TAG_MAP_SCREEN,
                            "Mostrando loader: mainScreenUiState.userRole es UNKNOWN."
                        )
                        "Cargando datos del perfil..."
                    }

                    else -> {
                        Log.d(TAG_MAP_SCREEN, "Mostrando loader: Estado inesperado.")
                        "Cargando..." // Mensaje genérico por defecto
                    }
                }
                Text(loadingMessage)
            }
        }
    }
}

@Preview(showBackground = true, widthDp = 360, heightDp = 800)
@Composable
fun MainMapScreenHostPreview() {
    // The preview rebuilds only the loader layout with fixed text. It never calls MainMapScreen,
    // so no ViewModel or NavHostController is needed.
    MaterialTheme {
        // Previsualiza solo el estado de carga.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                Text("Cargando previsualización...") // Mensaje de carga
            }
        }
    }
}
