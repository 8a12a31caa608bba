/*
 * Ride request stages, from IDLE through route-fare calculation and Firestore request creation,
 * each with an error value, to DRIVER_ASSIGNED.
 */
package el.colector.ui.passenger.map.privateride.viewmodel

enum class RideRequestStatus {
    IDLE,
    CALCULATING_ROUTE_FARE,
    ROUTE_FARE_CALCULATED,
    ERROR_CALCULATING_ROUTE_FARE,
    CREATING_REQUEST_IN_FIRESTORE,
    REQUEST_CREATED_PENDING_DRIVER,
    ERROR_CREATING_REQUEST,
    DRIVER_ASSIGNED
}
