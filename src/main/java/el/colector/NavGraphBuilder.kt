/*
 * Registers the routes drawn on top of the screen that MainActivityContent shows. These are an
 * empty start route, a route that returns to that start and shows Home, and feature routes, each
 * wrapped by overlay in a full-size Surface. Screens take their view models from the activity or
 * from Hilt, and their arguments from the back stack entry, falling back to "" when an argument is
 * missing. navigateBack pops one entry. Reaching PLACEHOLDER_ROUTE uncovers the underlying screen
 * again, because that route draws nothing.
 */
package el.colector

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState
import el.colector.model.PrivateVehicleType
import el.colector.model.UserRole
import el.colector.ui.RideRequestDetailScreen
import el.colector.ui.community.CommunityScreen
import el.colector.ui.community.PostDetailScreen
import el.colector.ui.community.UserProfileScreen
import el.colector.ui.driver.PrivateDriverDashboardScreen
import el.colector.ui.map.MasterMapScreen
import el.colector.ui.master.viewmodel.MasterMonitorViewModel
import el.colector.ui.membership.MembershipScreen
import el.colector.ui.navigation.AppDestinations
import el.colector.ui.navigation.InformationScreen
import el.colector.ui.navigation.ProfileScreen
import el.colector.ui.navigation.Screen
import el.colector.ui.passenger.map.privateride.RequestPrivateRideScreen
import el.colector.ui.trip.TripRatingScreen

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
        // LaunchedEffect(Unit) runs once on entering this route. It navigates to the placeholder
        // with the options built by PopUpAndSingleTop, then sets Home, so this route draws nothing
        // and only acts as a command.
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
        RideRequestDetailScreen(activity.navController, activity.mainViewModel, entry.arguments?.getString(AppDestinations.RIDE_REQUEST_ID_ARG) ?: "")
    }
    overlay("ride_detail_screen/{rideId}") { entry ->
        RideRequestDetailScreen(activity.navController, activity.mainViewModel, entry.arguments?.getString("rideId") ?: "")
    }
    overlay(AppDestinations.PASSENGER_ROUTE_MAP_ROUTE) { entry ->
        MasterMapScreen(routeId = entry.arguments?.getString(AppDestinations.PASSENGER_ROUTE_MAP_ARG_ROUTE_ID) ?: "")
    }
    // The master's route, with his drivers online on it.
    overlay(AppDestinations.MASTER_MAP_SCREEN) {
        // uiState supplies the master's route id, which both the effect below and the map read.
        val uiState by activity.mainViewModel.uiState.collectAsState()
        val monitor: MasterMonitorViewModel = hiltViewModel()
        val drivers by monitor.monitoredDriversOnMasterRoute.collectAsState()
        // Keyed on the route id, so a changed id cancels the previous launch and starts monitoring
        // the new route; a null id is passed on as it is.
        LaunchedEffect(uiState.administeredRouteIdForMaster) {
            monitor.startMonitoringDriversOnMasterRoute(uiState.administeredRouteIdForMaster)
        }
        // Until a route id is known, the map receives "" together with the current drivers list.
        MasterMapScreen(routeId = uiState.administeredRouteIdForMaster ?: "", drivers = drivers)
    }
    overlay(AppDestinations.TRIP_RATING_ROUTE) { entry ->
        // The passenger's flow ends after his rating; the driver goes back to the map.
        val onRatingFinished = {
            if (activity.mainViewModel.uiState.value.userRole == UserRole.PASSENGER) activity.mainViewModel.onPassengerRatingDismissed() else navigateBack()
        }
        // The trip id comes from the route argument, or "" if it is missing. For a passenger,
        // finishing calls onPassengerRatingDismissed instead of popping this route. Auth and
        // Firestore are the activity's own instances.
        TripRatingScreen(entry.arguments?.getString(AppDestinations.TRIP_ID_ARG) ?: "", onRatingFinished, activity.auth, activity.firestore)
    }
    // Posts and users are opened from the community; a post shares the community's view model.
    val openPost: (String) -> Unit = { activity.navController.navigate("post_detail_screen/$it") }
    val openUser: (String) -> Unit = { activity.navController.navigate("user_profile_screen/$it") }
    overlay("community_feature_route") { CommunityScreen(hiltViewModel(), navigateBack, openPost, openUser) }
    overlay("post_detail_screen/{postId}") { entry ->
        val community = remember(entry) { activity.navController.getBackStackEntry("community_feature_route") }
        // hiltViewModel(community) scopes the view model to the community route's back stack
        // entry, so a post shares the feed's instance. remember(entry) looks that entry up once
        // per post entry. getBackStackEntry throws when the community route is not on the stack,
        // so post details must be opened from the community.
        PostDetailScreen(entry.arguments?.getString("postId") ?: "", hiltViewModel(community), navigateBack, openUser)
    }
    overlay("user_profile_screen/{userId}") { entry ->
        UserProfileScreen(entry.arguments?.getString("userId") ?: "", hiltViewModel(), navigateBack, openPost)
    }
    overlay(AppDestinations.DRIVER_MAP_SCREEN) { PrivateDriverDashboardScreen(activity.authViewModel, navigateBack) }
    overlay(AppDestinations.ABOUT_COLECTOR_SCREEN) { InformationScreen(onNavigateBack = navigateBack) }
    overlay(AppDestinations.INFORMATION_SCREEN) { InformationScreen(onNavigateBack = navigateBack) }
    overlay(AppDestinations.PROFILE_SCREEN) {
        // Signing out here goes through logoutAction, which also pops every route back to the
        // placeholder.
        ProfileScreen(onNavigateBack = navigateBack, onSignOut = logoutAction(activity))
    }
    overlay(AppDestinations.MEMBERSHIP_SCREEN) {
        // After a successful payment the membership route is popped and
        // StartLoadingUserDataHandler starts reloading the user's data, so the screen chosen from
        // users/{uid} is shown again.
        MembershipScreen(
            title = "Activa tu Membresía",
            onPaymentSuccess = { navigateBack(); StartLoadingUserDataHandler(activity)() },
            onNavigateBack = navigateBack
        )
    }
}

/**
 * Every feature route goes through this wrapper. The full-size Surface paints an opaque
 * background, so the screen shown underneath does not show through while a route is open.
 */
private fun NavGraphBuilder.overlay(route: String, content: @Composable (NavBackStackEntry) -> Unit) {
    composable(route) { entry ->
        Surface(modifier = Modifier.fillMaxSize()) { content(entry) }
    }
}
