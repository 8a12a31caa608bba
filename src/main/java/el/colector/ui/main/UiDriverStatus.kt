/*
 * Converts driver status between the screen's own enum and the domain
 * el.colector.model.DriverStatus in both directions. The screen enum adds route states the domain
 * lacks, and the domain adds ride states the screen lacks, so each direction folds these onto
 * ONLINE and a round trip can lose detail.
 */
package el.colector.ui.main

enum class UiDriverStatus {
    UNKNOWN, LOADING, ONLINE, OFFLINE, ERROR,
    ROUTE_ACTIVE_READY, IN_ROUTE, TRAFFIC_SELECTED, INCIDENTS_SELECTED, TRAFFIC_AND_INCIDENTS_SELECTED, PAUSED_ROUTE;

    /**
     * Example: IN_ROUTE maps to domain ONLINE, and fromDomain turns that back into ONLINE, so the
     * route state is lost; UI ERROR likewise returns as UNKNOWN.
     */
    fun toDomainDriverStatus(): el.colector.model.DriverStatus {
        return when (this) {
            ONLINE -> el.colector.model.DriverStatus.ONLINE
            OFFLINE -> el.colector.model.DriverStatus.OFFLINE
            LOADING -> el.colector.model.DriverStatus.LOADING
            UNKNOWN -> el.colector.model.DriverStatus.UNKNOWN
            ERROR -> el.colector.model.DriverStatus.UNKNOWN // UI ERROR maps to domain UNKNOWN
            // Route states are an online driver operating a public route.
            ROUTE_ACTIVE_READY, IN_ROUTE, TRAFFIC_SELECTED, INCIDENTS_SELECTED, TRAFFIC_AND_INCIDENTS_SELECTED, PAUSED_ROUTE -> el.colector.model.DriverStatus.ONLINE
        }
    }

    companion object {
        /**
         * A null status gives UNKNOWN, and this exhaustive when stops compiling if the domain enum
         * gains an unlisted value.
         */
        fun fromDomain(domainStatus: el.colector.model.DriverStatus?): UiDriverStatus {
            return when (domainStatus) {
                null -> UNKNOWN
                el.colector.model.DriverStatus.ONLINE,
                el.colector.model.DriverStatus.REQUEST_RECEIVED,
                el.colector.model.DriverStatus.GOING_TO_PICKUP,
                el.colector.model.DriverStatus.ON_TRIP,
                el.colector.model.DriverStatus.AWAITING_PRIVATE_RIDE,
                el.colector.model.DriverStatus.PRIVATE_RIDE_ACCEPTED,
                el.colector.model.DriverStatus.ON_PRIVATE_RIDE,
                el.colector.model.DriverStatus.COMPLETING_PRIVATE_RIDE_SURVEY -> ONLINE
                el.colector.model.DriverStatus.OFFLINE -> OFFLINE
                el.colector.model.DriverStatus.LOADING -> LOADING
                el.colector.model.DriverStatus.UNKNOWN -> UNKNOWN
                el.colector.model.DriverStatus.ERROR -> ERROR
            }
        }
    }
}
