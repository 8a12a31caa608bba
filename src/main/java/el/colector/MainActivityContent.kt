/*
 * Chooses and renders the main activity's screen from state held on the MainActivity instance:
 * whether the user is authenticated, whether user data is loading, and `currentScreen`. Every
 * screen callback comes from a helper that takes `activity`, so screens change that shared state
 * instead of navigating themselves. Two `LaunchedEffect`s react to screen/role changes and to
 * auth/loading changes. The nav controller is stored on the activity before `MainScreen` and the
 * `NavHost` read it. The `NavHost` is composed after the chosen screen in the same box.
 */
package el.colector

import android.Manifest
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import el.colector.features.incident_reporting.IncidentReportDialog
import el.colector.ui.CreateRouteScreen
import el.colector.ui.MainScreen
import el.colector.ui.PassengerProfileSetupScreen
import el.colector.ui.PrivateDriverSetupScreen
import el.colector.ui.PublicTransportDriverSetupScreen
import el.colector.ui.PublicTransportMasterSetupScreen
import el.colector.ui.auth.LoginRegisterScreen
import el.colector.ui.membership.MembershipScreen
import el.colector.ui.navigation.InformationScreen
import el.colector.ui.navigation.ProfileScreen
import el.colector.ui.navigation.Screen
import el.colector.ui.publictransport.RouteSearchScreen

/**
 * The opt-in is required because `rememberMultiplePermissionsState` belongs to Accompanist's
 * experimental permissions API.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun MainActivityContent(activity: MainActivity) {
    // Tracks fine and coarse location together, so `allPermissionsGranted` is true only when both
    // are granted. `MainScreen` and the nav graph builder both read this state.
    val locationPermissionsState = rememberMultiplePermissionsState(
        permissions = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )
    // Built from the activity and passed to `MainScreen` as `onRequestLocationPermission`, so the
    // map screen can ask for permission without owning the permission state.
    val requestPermissionsFromChild = locationPermissionRequestAction(activity)
    // Runs on first composition and again whenever `currentScreen` or `userRole` changes. A change
    // cancels the running coroutine before starting a new one, so `onScreenOrRoleChanged` always
    // sees the latest pair.
    LaunchedEffect(activity.currentScreen, activity.userRole) {
        onScreenOrRoleChanged(activity, locationPermissionsState)
    }

    // `rememberNavController` returns the same controller across recompositions. It is reassigned
    // to the activity on each pass, and it must be set before `MainScreen` and `NavHost` below
    // read `activity.navController`.
    activity.navController = rememberNavController()

    // The keys are Boolean snapshots taken during composition. For example, when loading goes from
    // true to false after login, the key pair changes and `onAuthStateChanged` runs again.
    LaunchedEffect(activity.isAuthenticated(), activity.isLoadingUserData()) {
        onAuthStateChanged(activity)
    }

    // `TopStart` alignment stacks the selected screen and the `NavHost` in one full-size box. The
    // `NavHost` is declared last, so it is drawn above the screen.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

        // The branch order decides what shows. The login screen appears for an unauthenticated
        // user only when `currentScreen` is `LoginRegister`. An unauthenticated user on any other
        // screen matches none of the three branches, so only the `NavHost` is composed.
        if (!activity.isAuthenticated() && activity.currentScreen == Screen.LoginRegister) {
            LoginRegisterScreen(
                authViewModel = activity.authViewModel,
                onNavigateToHome = { }
            )
        } else if (activity.isLoadingUserData() && activity.isAuthenticated()) {
            // The loading view appears only while authenticated. The 60dp top padding pushes the
            // text below the centred spinner.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
                Text("Cargando datos...", modifier = Modifier.padding(top = 60.dp))
            }
        } else if (activity.isAuthenticated() && !activity.isLoadingUserData()) {
            // Each `Screen` value maps to one composable. `Home` and `MainMap` share the same
            // branch.
            when (activity.currentScreen) {
                Screen.Home,
                Screen.MainMap -> {
                    // Null `driverType` and `publicDriverSubRole` become empty strings because
                    // `MainScreen` takes non-null values. The permission flag is re-read on every
                    // recomposition.
                    MainScreen(
                        userEmail = activity.auth.currentUser?.email,
                        userId = activity.auth.currentUser?.uid,
                        userRole = activity.userRole,
                        driverType = activity.driverType ?: "", // String no-nulo
                        publicDriverSubRole = activity.publicDriverSubRole ?: "", // String no-nulo
                        isMasterApprovedByAdmin = activity.masterIsApprovedByAdmin, // Boolean no-nulo

                        mainViewModel = activity.mainViewModel,
                        authViewModel = activity.authViewModel,

                        onLogout = logoutAction(activity),
                        onNavigateToPrivateDriverSetup = privateDriverSetupNavigationAction(activity),
                        onNavigateToPublicTransportDriverSetup = publicTransportDriverSetupNavigationAction(activity),
                        onNavigateToPublicTransportMasterSetup = publicTransportMasterSetupNavigationAction(activity),
                        onNavigateToCreateRoute = createRouteNavigationAction(activity),
                        onNavigateToLocationSetup = locationSetupNavigationAction(activity),

                        navController = activity.navController,
                        hasLocationPermission = locationPermissionsState.allPermissionsGranted,
                        onRequestLocationPermission = requestPermissionsFromChild
                    )
                }
                // A successful payment here only shows a toast; nothing in this branch changes the
                // screen or the user's state. `onNavigateBack` is null.
                Screen.Membership -> {
                    MembershipScreen(
                        title = "Activa tu Membresía",
                        onPaymentSuccess = {
                            Toast.makeText(
                                activity,
                                "Pago simulado exitoso. ¡Ya eres miembro!",
                                Toast.LENGTH_LONG
                            ).show()
                        },
                        onNavigateBack = null
                    )
                }
                // Reached only while authenticated, because unauthenticated users are handled by
                // the first branch above.
                Screen.LoginRegister -> {
                    LoginRegisterScreen(
                        authViewModel = activity.authViewModel,
                        onNavigateToHome = { }
                    )
                }
                // The onboarding screens from here on report their result through `activity`
                // action helpers. Several also take `isLoadingUserData()` so they can show
                // progress.
                Screen.RoleSelection -> {
                    RoleSelectionScreen(
                        onRoleSelected = roleSelectedAction(activity)
                    )
                }
                Screen.UserProfileSetup -> {
                    PassengerProfileSetupScreen(
                        onSetupComplete = passengerSetupCompleteAction(activity),
                        isLoading = activity.isLoadingUserData()
                    )
                }
                Screen.DriverTypeSelection -> {
                    DriverTypeSelectionScreen(
                        onDriverTypeSelected = driverTypeSelectedAction(activity)
                    )
                }
                Screen.PrivateDriverSetup -> {
                    PrivateDriverSetupScreen(
                        onSetupComplete = privateDriverSetupCompleteAction(activity),
                        isLoading = activity.isLoadingUserData()
                    )
                }
                Screen.PublicDriverRoleSelection -> {
                    PublicDriverRoleSelectionScreen(
                        onRoleSelected = publicDriverRoleSelectedAction(activity),
                        onNavigateBack = publicDriverRoleBackAction(activity)
                    )
                }
                // `key(masterSetupAttempt)` ties this screen's remembered state to the attempt
                // counter. Changing the counter throws that state away and builds a fresh screen
                // instead of reusing the old form.
                Screen.PublicTransportMasterSetup -> key(activity.masterSetupAttempt) {
                    PublicTransportMasterSetupScreen(
                        onSetupComplete = masterSetupCompleteAction(activity),
                        isLoading = activity.isLoadingUserData()
                    )
                }
                // The selected route and the error message are read from activity fields on each
                // composition. `onNavigateToRouteSearch` leads to `RouteSearch`, whose
                // `routeSelectedAction` belongs to this setup flow.
                Screen.PublicTransportDriverSetup -> {
                    PublicTransportDriverSetupScreen(
                        onSetupComplete = publicDriverSetupCompleteAction(activity),
                        isLoading = activity.isLoadingUserData(),
                        selectedRoute = activity._selectedRouteForDriver,
                        onNavigateToRouteSearch = routeSearchNavigationAction(activity),
                        errorMessage = activity.publicDriverSetupError
                    )
                }
                Screen.InitialLocationSetup -> {
                    InitialLocationSetupScreen(
                        onLocationSet = initialLocationSetAction(activity),
                        isLoading = activity.isLoadingUserData()
                    )
                }
                // `CreateRouteScreen` receives the activity's `auth` and `firestore` instances
                // directly rather than a view model.
                Screen.CreateRoute -> {
                    CreateRouteScreen(
                        onRouteCreated = createRouteBackAction(activity),
                        auth = activity.auth,
                        firestore = activity.firestore
                    )
                }
                // This one screen serves both roles. Its two route callbacks split between driver
                // setup and the passenger route map, and `currentUserRole` is passed so the screen
                // can tell them apart.
                Screen.RouteSearch -> {
                    RouteSearchScreen(
                        viewModel = activity.routeSearchViewModel,
                        onNavigateForDriverSetup = routeSelectedAction(activity),
                        onNavigateToPassengerRouteMap = passengerRouteSelectedAction(activity),
                        onNavigateUp = routeSearchBackAction(activity),
                        currentUserRole = activity.userRole
                    )
                }
                Screen.Profile -> {
                    ProfileScreen(
                        onNavigateBack = profileBackAction(activity),
                        onSignOut = profileSignOutAction(activity)
                    )
                }
                Screen.Information -> {
                    InformationScreen(
                        onNavigateBack = informationBackAction(activity)
                    )
                }
                // The `Reports` screen content is the incident dialog itself. Closing it goes
                // through `reportsDismissAction`, and the dialog gets the activity's location
                // client.
                Screen.Reports -> {
                    IncidentReportDialog(
                        fusedLocationClient = activity.fusedLocationClient,
                        onDismiss = reportsDismissAction(activity)
                    )
                }
                else -> {
                    // Fallback for any screen without its own branch; it shows the screen's route
                    // so an unhandled screen is visible.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center){
                        Text("Pantalla de fondo: ${activity.currentScreen.route}")
                    }
                }
            }
        }

        // Composed on every pass, whichever branch above ran, starting at `PLACEHOLDER_ROUTE`. The
        // graph comes from `navGraphBuilder` using the same activity and permission state.
        NavHost(
            navController = activity.navController,
            startDestination = PLACEHOLDER_ROUTE,
            builder = navGraphBuilder(activity, locationPermissionsState)
        )

    }
}
