/*
 * Holds one snapshot of a private ride request's state: chosen vehicle type, origin, destination
 * search, fare estimate, submission, trip id and assigned driver.
 */
package el.colector.ui.passenger.map.privateride.model

import el.colector.model.PrivateVehicleType
import el.colector.ui.main.PlaceDetail

/**
 * With every field defaulted, the no-argument constructor yields the starting state, and each
 * loading step has its own flag.
 */
data class PrivateRideRequestUiState(
    val vehicleType: PrivateVehicleType? = null,
    val origin: PlaceDetail? = null,
    val destination: PlaceDetail? = null,
    val destinationSearchQuery: String = "",
    val destinationSearchResults: List<PlaceDetail> = emptyList(),
    val isLoadingDestinationResults: Boolean = false,
    val estimatedFare: Double? = null,
    val isLoadingFare: Boolean = false,
    val isSubmittingRequest: Boolean = false,
    val currentTripId: String? = null,
    val isRideAccepted: Boolean = false,
    val assignedDriverInfo: AssignedDriverInfo? = null,
    val rideStatusMessage: String? = null,
    val errorMessage: String? = null,
    val isFetchingOriginAddress: Boolean = false // Loading state for the origin address
)
