/*
 * Turns a pending private-ride event in MainMapUiState into navigation to the ride request screen
 * for the chosen vehicle type. The event is taken through getContentIfNotHandled, so a repeated
 * state does not start navigation again. After navigating, the view model is told that the event
 * was consumed.
 */
package el.colector

import android.util.Log
import el.colector.ui.main.MainMapUiState

internal class PrivateRideNavigationHandler(
    private val mainActivity: MainActivity
) {
    suspend fun handle(state: MainMapUiState) {
        state.initiatePrivateRideNavigationEvent?.getContentIfNotHandled()?.let { vehicleType ->
            Log.i("MainActivityColector", "MainActivity: Evento de navegación detectado para $vehicleType. Navegando...")
            // The placeholder is replaced with vehicleType's name, giving
            // request_private_ride_screen/<name>.
            val route = "request_private_ride_screen/{vehicleType}".replace("{vehicleType}", vehicleType.name)
            try {
                // null mientras navController (lateinit) aún no se ha inicializado
                val navController = try { mainActivity.navController } catch (e: UninitializedPropertyAccessException) { null }
                if (navController != null) {
                    // launchSingleTop keeps the same screen from being stacked on top of itself.
                    navController.navigate(route) { launchSingleTop = true }
                    Log.d("MainActivityColector", "MainActivity: Navegación a \'$route\' completada.")
                    mainActivity.mainViewModel.onPrivateRideNavigationEventConsumed() // Consumir el evento DESPUÉS de navegar
                    Log.i("MainActivityColector", "MainActivity: Evento de navegación CONSUMIDO para evitar doble navegación.")
                } else {
                    Log.e("MainActivityColector", "MainActivity: navController NO ESTÁ INICIALIZADO al intentar navegar.")
                }
            } catch (e: Exception) {
                Log.e("MainActivityColector", "Error inesperado durante la navegación a \'$route\'.", e)
            }
        }
    }
}
