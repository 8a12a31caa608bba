/*
 * Holds the route strings used as navigation destinations, so that screens and navigation code
 * match on identical values. Each parameterized destination comes as three constants: a route
 * template with a {name} placeholder, the bare base path, and the argument name, which must equal
 * the text inside the braces. Screen.RequestPrivateRide fills its template by replacing that
 * placeholder.
 */
package el.colector.ui.navigation

// Objeto para almacenar las rutas destino de manera centralizada.
object AppDestinations {

    // Pantallas de Autenticación y Configuración Inicial
    const val LOGIN_REGISTER_SCREEN = "login_register_screen"

    const val USER_TYPE_SELECTION_SCREEN = "user_type_selection_screen"

    const val PUBLIC_DRIVER_MASTER_SETUP_SCREEN = "public_driver_master_setup_screen"

    const val PUBLIC_DRIVER_ASSOCIATE_SETUP_SCREEN = "public_driver_associate_setup_screen"

    // Pantalla principal
    const val MAIN_SCREEN = "main_screen"

    const val PASSENGER_HOME_SCREEN = "passenger_home_screen"

    const val AVAILABLE_TRIPS_SCREEN = "available_trips_screen"

    const val DRIVER_MAP_SCREEN = "driver_map_screen"

    const val MASTER_MAP_SCREEN = "master_map_screen"




    const val ABOUT_COLECTOR_SCREEN = "about_colector_screen"

    const val PROFILE_SCREEN = "profile_screen_route"

    const val INFORMATION_SCREEN = "information_screen_route"

    const val MEMBERSHIP_SCREEN = "membership_screen_route"

    /**
     * A concrete route is the base plus "/" plus the id, for example base plus "/abc", which this
     * template matches.
     */
    const val RIDE_REQUEST_DETAIL_ROUTE = "ride_request_detail_screen/{rideRequestId}"

    const val RIDE_REQUEST_DETAIL_BASE = "ride_request_detail_screen"

    const val RIDE_REQUEST_ID_ARG = "rideRequestId"

    const val PASSENGER_ROUTE_MAP_ROUTE = "passenger_route_map/{routeId}"

    const val PASSENGER_ROUTE_MAP_BASE = "passenger_route_map"

    const val PASSENGER_ROUTE_MAP_ARG_ROUTE_ID = "routeId"

    const val TRIP_RATING_ROUTE = "trip_rating_screen/{tripId}"

    const val TRIP_RATING_BASE = "trip_rating_screen"

    const val TRIP_ID_ARG = "tripId"

    /**
     * Screen.RequestPrivateRide substitutes the vehicle type's enum name here, in uppercase.
     */
    const val REQUEST_PRIVATE_RIDE_ROUTE = "request_private_ride_screen/{vehicleType}"

    const val REQUEST_PRIVATE_RIDE_BASE = "request_private_ride_screen"

    const val REQUEST_PRIVATE_RIDE_ARG_TYPE = "vehicleType"

}
