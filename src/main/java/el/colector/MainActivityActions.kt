/*
 * Builds the callbacks that MainActivityContent hands to its screens; each takes the activity and
 * returns a lambda or a handler object. The simple steps assign activity.currentScreen directly,
 * which redraws the shown screen because that property is Compose state. Saves, sign-out, route
 * search and route maps go through handler classes. The two suspend functions run a location
 * permission request and the user-data load, so they must be called from a coroutine.
 */
package el.colector

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState
import el.colector.ui.driver.LogoutAndNavigateBack
import el.colector.ui.navigation.Screen

// The callbacks MainActivityContent hands to its screens, each the root class that holds its body.

internal fun locationPermissionRequestAction(activity: MainActivity): () -> Unit =
    RequestLocationPermissionsHandler(activity)

/**
 * The opt-in is needed because MultiplePermissionsState is an experimental Accompanist API; each
 * call builds a new LocationPermissionRequester and runs its request once.
 */
@OptIn(ExperimentalPermissionsApi::class)
internal suspend fun onScreenOrRoleChanged(activity: MainActivity, locationPermissionsState: MultiplePermissionsState) =
    LocationPermissionRequester(activity, locationPermissionsState).request()

/**
 * As with the requester above, each call builds a fresh InitialUserDataLoader and awaits its load.
 */
internal suspend fun onAuthStateChanged(activity: MainActivity) = InitialUserDataLoader(activity).load()

/** Signs out through AuthViewModel, then closes any route drawn over the screens. */
internal fun logoutAction(activity: MainActivity): () -> Unit =
    LogoutAndNavigateBack(activity.authViewModel) { activity.navController.popBackStack(PLACEHOLDER_ROUTE, false) }

/**
 * Assigning currentScreen is enough to switch screens, because MainActivity backs it with
 * mutableStateOf; no data is saved here.
 */
internal fun privateDriverSetupNavigationAction(activity: MainActivity): () -> Unit =
    { activity.currentScreen = Screen.PrivateDriverSetup }

internal fun publicTransportDriverSetupNavigationAction(activity: MainActivity): () -> Unit =
    { activity.currentScreen = Screen.PublicTransportDriverSetup }

internal fun publicTransportMasterSetupNavigationAction(activity: MainActivity): () -> Unit =
    { activity.currentScreen = Screen.PublicTransportMasterSetup }

internal fun createRouteNavigationAction(activity: MainActivity): () -> Unit = CreateRouteHandler(activity)

internal fun locationSetupNavigationAction(activity: MainActivity): () -> Unit =
    { activity.currentScreen = Screen.InitialLocationSetup }

internal fun roleSelectedAction(activity: MainActivity): (String) -> Unit = SelectedRoleHandler(activity)

internal fun passengerSetupCompleteAction(activity: MainActivity): (Map<String, Any>) -> Unit =
    SavePassengerProfileCallback(activity)

internal fun driverTypeSelectedAction(activity: MainActivity): (String) -> Unit = SaveDriverTypeCallback(activity)

internal fun privateDriverSetupCompleteAction(activity: MainActivity): (Map<String, Any>) -> Unit =
    SavePrivateDriverProfileCallback(activity)

/** "MASTER" makes the user his route's master; any other sub-role, an associate driver. */
internal fun publicDriverRoleSelectedAction(activity: MainActivity): (String) -> Unit = { subRole ->
    if (subRole == "MASTER") SetMasterSubRoleCallback(activity)() else SetAssociateSubRoleCallback(activity)()
}

/**
 * Going back from the public sub-role choice returns to driver type selection and leaves any saved
 * fields untouched.
 */
internal fun publicDriverRoleBackAction(activity: MainActivity): () -> Unit =
    { activity.currentScreen = Screen.DriverTypeSelection }

internal fun masterSetupCompleteAction(activity: MainActivity): (Map<String, Any>, String) -> Unit =
    MasterSetupCallback(activity)

internal fun publicDriverSetupCompleteAction(activity: MainActivity): (Map<String, Any>) -> Unit =
    DriverSetupCallback(activity)

/** Opens route search from the driver setup, which back from the search then returns to. */
internal fun routeSearchNavigationAction(activity: MainActivity): () -> Unit = {
    activity.previousScreenBeforeRouteSearchForDriver = Screen.PublicTransportDriverSetup
    OpenRouteSearchCallback(activity)()
}

internal fun initialLocationSetAction(activity: MainActivity): () -> Unit = MarkLocationSetupCallback(activity)

/**
 * Route creation, the profile and the reports all go back Home through the same
 * NavigateHomeCallback.
 */
internal fun createRouteBackAction(activity: MainActivity): () -> Unit = NavigateHomeCallback(activity)

/**
 * Drivers and passengers pick routes through different handlers, and both receive the route id as
 * a string.
 */
internal fun routeSelectedAction(activity: MainActivity): (String) -> Unit = OpenRouteMapCallback(activity)

internal fun passengerRouteSelectedAction(activity: MainActivity): (String) -> Unit = NavigateToRouteMapCallback(activity)

/**
 * Route search has its own back handler rather than NavigateHomeCallback. Before opening the
 * search, routeSearchNavigationAction records the driver setup screen in
 * previousScreenBeforeRouteSearchForDriver.
 */
internal fun routeSearchBackAction(activity: MainActivity): () -> Unit = BackFromRouteSearchCallback(activity)

internal fun profileBackAction(activity: MainActivity): () -> Unit = NavigateHomeCallback(activity)

/**
 * Signing out from the profile reuses logoutAction, so it also pops the routes back to
 * PLACEHOLDER_ROUTE.
 */
internal fun profileSignOutAction(activity: MainActivity): () -> Unit = logoutAction(activity)

/**
 * Information's back action uses the fallback variant of the home navigation, unlike the other
 * back actions, which use NavigateHomeCallback.
 */
internal fun informationBackAction(activity: MainActivity): () -> Unit = NavigateHomeFallbackCallback(activity)

internal fun reportsDismissAction(activity: MainActivity): () -> Unit = NavigateHomeCallback(activity)
