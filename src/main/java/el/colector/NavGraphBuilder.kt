package el.colector

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState
import el.colector.model.PrivateVehicleType
import el.colector.ui.map.MasterMapScreen
import el.colector.ui.membership.MembershipScreen
import el.colector.ui.navigation.AppDestinations
import el.colector.ui.navigation.InformationScreen
import el.colector.ui.navigation.ProfileScreen
import el.colector.ui.navigation.Screen
import el.colector.ui.passenger.map.privateride.RequestPrivateRideScreen

/** The NavHost's start: it draws nothing, so the screen MainActivityContent shows stays visible. */
internal const val PLACEHOLDER_ROUTE = "placeholder_route"

/**
 * The routes of MainActivityContent's NavHost. Each is drawn over the screens on an opaque
 * surface; going back pops it and shows them again.
 */
@OptIn(ExperimentalPermissionsApi::class)
internal fun navGraphBuilder(
    activity: MainActivity,
    locationPermissionsState: MultiplePermissionsState
): NavGraphBuilder.() -> Unit = {
    val navigateBack: () -> Unit = { activity.navController.popBackStack() }

    composable(PLACEHOLDER_ROUTE) { }

    // Back to the main map, with the routes stack cleared.
    composable(AppDestinations.MAIN_SCREEN) {
        LaunchedEffect(Unit) {
            activity.navController.navigate(PLACEHOLDER_ROUTE, PopUpAndSingleTop(activity))
            activity.setCurrentScreen(Screen.Home)
        }
    }
    overlay(AppDestinations.REQUEST_PRIVATE_RIDE_ROUTE) { entry ->
        RequestPrivateRideScreen(
            vehicleType = PrivateVehicleType.fromString(entry.arguments?.getString(AppDestinations.REQUEST_PRIVATE_RIDE_ARG_TYPE)),
            onNavigateBack = { activity.privateRideViewModel.resetState(); navigateBack() },
            mainViewModel = activity.mainViewModel,
            privateRideViewModel = activity.privateRideViewModel,
            arePermissionsGranted = locationPermissionsState.allPermissionsGranted,
            onRequestPermissions = { locationPermissionsState.launchMultiplePermissionRequest() }
        )
    }
    overlay(AppDestinations.RIDE_REQUEST_DETAIL_ROUTE) { entry ->
        PendingScreen("Detalle de la solicitud ${entry.arguments?.getString(AppDestinations.RIDE_REQUEST_ID_ARG) ?: ""}")
    }
    overlay("ride_detail_screen/{rideId}") { entry ->
        PendingScreen("Detalle del viaje ${entry.arguments?.getString("rideId") ?: ""}")
    }
    overlay(AppDestinations.PASSENGER_ROUTE_MAP_ROUTE) { entry ->
        MasterMapScreen(routeId = entry.arguments?.getString(AppDestinations.PASSENGER_ROUTE_MAP_ARG_ROUTE_ID) ?: "")
    }
    overlay(AppDestinations.MASTER_MAP_SCREEN) {
        val uiState by activity.mainViewModel.uiState.collectAsState()
        MasterMapScreen(routeId = uiState.administeredRouteIdForMaster ?: "")
    }
    overlay(AppDestinations.TRIP_RATING_ROUTE) { entry ->
        PendingScreen("Calificar viaje ${entry.arguments?.getString(AppDestinations.TRIP_ID_ARG) ?: ""}")
    }
    overlay("community_feature_route") { PendingScreen("Comunidad") }
    overlay(AppDestinations.ABOUT_COLECTOR_SCREEN) { InformationScreen(onNavigateBack = navigateBack) }
    overlay(AppDestinations.INFORMATION_SCREEN) { InformationScreen(onNavigateBack = navigateBack) }
    overlay(AppDestinations.PROFILE_SCREEN) {
        ProfileScreen(onNavigateBack = navigateBack, onSignOut = logoutAction(activity))
    }
    overlay(AppDestinations.MEMBERSHIP_SCREEN) {
        MembershipScreen(
            title = "Activa tu Membresía",
            onPaymentSuccess = { navigateBack(); StartLoadingUserDataHandler(activity)() },
            onNavigateBack = navigateBack
        )
    }
}

private fun NavGraphBuilder.overlay(route: String, content: @Composable (NavBackStackEntry) -> Unit) {
    composable(route) { entry ->
        Surface(modifier = Modifier.fillMaxSize()) { content(entry) }
    }
}

/** Stands for a screen that isn't written yet. */
@Composable
private fun PendingScreen(title: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("$title: próximamente")
    }
}
