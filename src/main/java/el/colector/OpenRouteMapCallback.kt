/*
 * Loads a public transport route by id from Firestore inside a coroutine, stores it as the
 * driver's selected route, and then opens driver setup. A failed read is logged and ends the
 * coroutine. A document that does not exist is skipped without a log entry. In both cases nothing
 * is selected and the screen does not change.
 */
package el.colector

import android.util.Log
import androidx.lifecycle.lifecycleScope
import el.colector.model.RouteInfo
import el.colector.ui.navigation.Screen
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

internal class OpenRouteMapCallback(private val mainActivity: MainActivity) :
    Function1<String, Unit> {
    override fun invoke(routeId: String) {
        // Runs in the activity's lifecycle scope, so the coroutine is cancelled if the activity is
        // destroyed before the read finishes.
        mainActivity.lifecycleScope.launch {
            // A failed read, like a missing route, leaves the current screen unchanged.
            val routeDoc = try {
                mainActivity.firestore.collection("publicTransportRoutes")
                    .document(routeId).get().await()
            } catch (e: Exception) {
                Log.e("OpenRouteMapCallback", "No se pudo leer la ruta $routeId", e)
                return@launch
            }
            if (routeDoc.exists()) {
                // A missing code becomes empty and a missing name becomes a placeholder, while
                // masterRif stays null when absent. The selection is stored before the screen
                // switch that uses it.
                mainActivity.set_selectedRouteForDriver(
                    RouteInfo(
                        id = routeDoc.id,
                        code = routeDoc.getString("codigoRuta") ?: "",
                        name = routeDoc.getString("routeName") ?: "Ruta sin nombre",
                        masterRif = routeDoc.getString("rif")
                    )
                )
                mainActivity.setCurrentScreen(Screen.PublicTransportDriverSetup)
            }
        }
    }
}
