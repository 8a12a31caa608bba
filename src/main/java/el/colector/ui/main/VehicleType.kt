/*
 * Kind of vehicle carried by each MapSearchResult.DriverLocation.
 */
package el.colector.ui.main

enum class VehicleType {
    CAR,
    MOTORCYCLE,
    BUS
}
