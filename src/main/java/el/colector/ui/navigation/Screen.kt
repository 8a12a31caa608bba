package el.colector.ui.navigation

import el.colector.model.PrivateVehicleType

// Define las rutas de navegación de la aplicación
sealed class Screen(val route: String) {
    // Pantalla de autenticación y registro
    object LoginRegister : Screen(AppDestinations.LOGIN_REGISTER_SCREEN)

    // Pantalla de perfil
    object Profile : Screen(AppDestinations.PROFILE_SCREEN)

    /**
     * Same string as AppDestinations.INFORMATION_SCREEN.
     */
    object Information : Screen(AppDestinations.INFORMATION_SCREEN)

    // Pantalla de membresía
    object Membership : Screen("membership_screen_blocking")

    // Pantalla para seleccionar el rol de usuario
    object RoleSelection : Screen("role_selection_screen")

    // Pantalla de configuración de perfil de usuario
    object UserProfileSetup : Screen("user_profile_setup_screen")

    // Pantalla para seleccionar el tipo de conductor
    object DriverTypeSelection : Screen("driver_type_selection_screen")

    // Pantalla para configurar el Conductor Privado
    object PrivateDriverSetup : Screen("private_driver_setup_screen")

    // Pantalla para configurar la ubicación inicial
    object InitialLocationSetup : Screen("initial_location_setup_screen")

    // Pantalla para configurar el Chofer de Transporte Público
    object PublicTransportDriverSetup : Screen("public_transport_driver_setup_screen")
    object PublicTransport : Screen("public_transport_screen")

    object PublicTransportMasterSetup : Screen("public_transport_master_setup_screen")

    object PublicTransportRouteSelection : Screen("public_transport_route_selection_screen")


    // Pantalla para seleccionar el rol del conductor público.
    object PublicDriverRoleSelection : Screen("public_driver_role_selection_screen")

    object CreateRoute : Screen("create_route_screen")

    // Página principal
    object Home : Screen("home_screen")

    object MainMap : Screen("main_map_screen")

    // Pantalla de reportes
    object Reports : Screen("reports_screen")

    // Pantalla para redes sociales
    object SocialNetwork : Screen("social_network_screen")

    /**
     * Replaces the {vehicleType} placeholder with the enum name in upper case, so the value in the
     * route is always upper case.
     */
    data class RequestPrivateRide(val vehicleType: PrivateVehicleType) : Screen(
        route = AppDestinations.REQUEST_PRIVATE_RIDE_ROUTE.replace(
            "{${AppDestinations.REQUEST_PRIVATE_RIDE_ARG_TYPE}}",
            vehicleType.name.uppercase()
        )
    )

    /**
     * rideId is inserted as is, so a slash in it adds another path segment.
     */
    data class NavigateToRideDetail(val rideId: String) : Screen("ride_detail_screen/$rideId")



        /**
         * Appends each argument's string form after a slash, in order. With no arguments the route
         * comes back unchanged. For example, Home.withArgs(5, "x") gives "home_screen/5/x".
         */
        fun withArgs(vararg args: Any): String {
            return buildString {
                append(route)
                args.forEach { arg ->
                    append("/$arg")
                }
            }
        }


    object RouteSearch : Screen("route_search_screen")
}
