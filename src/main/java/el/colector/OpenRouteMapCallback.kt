package el.colector

import androidx.lifecycle.lifecycleScope
import el.colector.model.RouteInfo
import el.colector.ui.navigation.Screen
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

internal class OpenRouteMapCallback(private val mainActivity: MainActivity) :
    Function1<String, Unit> {
    override fun invoke(routeId: String) {
        // The read is tied to the activity lifecycle and is cancelled if the activity is destroyed
        // first.
        mainActivity.lifecycleScope.launch {
            val routeDoc = mainActivity.firestore.collection("publicTransportRoutes")
                .document(routeId).get().await()
            // A missing route leaves the current screen unchanged.
            if (routeDoc.exists()) {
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
