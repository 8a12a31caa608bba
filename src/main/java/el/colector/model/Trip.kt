/*
 * Models one ride request as a Firestore document, with the passenger fields, a route of addresses
 * and GeoPoints, the fare, a status string and stage timestamps. Passenger and route values are
 * read-only once built, while the driver fields, status and later timestamps can be reassigned as
 * the trip progresses.
 */
package el.colector.model

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor for
 * Firestore's object mapping. Firestore fills id from the document ID, and sets requestTimestamp
 * on the server when it is written as null. Driver fields stay null until a driver is assigned,
 * and status starts at the pending-acceptance value.
 */
data class Trip(
    @DocumentId
    var id: String? = null,

    val passengerId: String = "",
    val passengerName: String? = null,
    val passengerPhoneNumber: String? = null,
    val passengerPhotoUrl: String? = null,

    var driverId: String? = null,
    var driverName: String? = null,
    var driverPhoneNumber: String? = null,
    var driverPhotoUrl: String? = null,
    var driverAverageRating: Double? = null,
    var driverVehicleType: String? = null,
    var driverVehiclePlate: String? = null,
    var driverVehicleDetails: String? = null,
    var driverLastKnownLocation: GeoPoint? = null,

    val originAddress: String = "",
    @get:PropertyName("originLatLng")
    val originLatLng: GeoPoint? = null,

    val destinationAddress: String = "",
    @get:PropertyName("destinationLatLng")
    val destinationLatLng: GeoPoint? = null,

    val fare: Double = 0.0,
    val estimatedFare: Double? = null,
    val vehicleType: String = "",
    val vehicleTypeRequested: String? = null,

    var status: String = TripStatus.PENDING_ACCEPTANCE.value,

    val geohash: String? = null,

    @ServerTimestamp // Firebase establecerá esto en el servidor. Nulo en el constructor local.
    val requestTimestamp: Date? = null,

    var acceptanceTimestamp: Date? = null,
    var acceptedTimestamp: Date? = null,
    var pickupTimestamp: Date? = null,
    var completionTimestamp: Date? = null,
    var paymentMethodConfirmed: String? = null,
    val isRatedByDriver: Boolean = false,
    val isRatedByPassenger: Boolean = false
)
