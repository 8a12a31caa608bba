/*
 * Holds one private ride request as a Firestore document: passenger data, the assigned driver's
 * details, origin and destination points with addresses, fare, rating flags and a timestamp for
 * each ride stage. Each getter carries a @PropertyName equal to its own Kotlin name, so stored
 * field keys match the property names. Values filled in after creation, such as driver details,
 * the driver's location and the stage timestamps, are declared var, while passenger and route data
 * are val. The id property is also var but has no field-name annotation.
 */
package el.colector.model

import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

data class PrivateRideRequest(
    var id: String? = null,

    @get:PropertyName("passengerId")
    val passengerId: String = "",

    @get:PropertyName("passengerName")
    val passengerName: String? = null,

    @get:PropertyName("passengerPhotoUrl")
    val passengerPhotoUrl: String? = null,

    @get:PropertyName("driverId")
    var driverId: String? = null,

    @get:PropertyName("driverName")
    var driverName: String? = null,

    @get:PropertyName("driverPhotoUrl")
    var driverPhotoUrl: String? = null,

    @get:PropertyName("driverVehicleDetails")
    var driverVehicleDetails: String? = null,

    @get:PropertyName("driverVehiclePlate")
    var driverVehiclePlate: String? = null,

    @get:PropertyName("driverLastKnownLocation")
    var driverLastKnownLocation: GeoPoint? = null,

    @get:PropertyName("originLatLng")
    val originLatLng: GeoPoint? = null,

    @get:PropertyName("originAddress")
    val originAddress: String = "",

    @get:PropertyName("destinationLatLng")
    val destinationLatLng: GeoPoint? = null,

    @get:PropertyName("destinationAddress")
    val destinationAddress: String = "",

    @get:PropertyName("status")
    val status: String = "pending_acceptance",

    @get:PropertyName("requestTimestamp") //marca de tiempo cuando se crea en la db
    @ServerTimestamp
    val requestTimestamp: Date? = null,//será capturada por el servidor cuando se inserte en la db

    @get:PropertyName("fare")
    val fare: Double? = null,

    @get:PropertyName("paymentMethodConfirmed")
    val paymentMethodConfirmed: Boolean? = null,

    @get:PropertyName("ratedByDriver")
    val ratedByDriver: Boolean? = null,

    @get:PropertyName("vehicleType")
    val vehicleType: String? = null,

    @get:PropertyName("ratedByPassenger")
    val ratedByPassenger: Boolean? = null,

    @get:PropertyName("driverVehicleType")
    var driverVehicleType: String? = null,

    @get:PropertyName("acceptanceTimestamp")
    var acceptanceTimestamp: Date? = null,

    @get:PropertyName("driverPhoneNumber") // Nombre del campo en Firestore
    var driverPhoneNumber: String? = null,

    @get:PropertyName("driverAverageRating") // Nombre del campo en Firestore
    var driverAverageRating: Double? = null,

    @get:PropertyName("passengerPhoneNumber")
    val passengerPhoneNumber: String? = null,

    @get:PropertyName("acceptedTimestamp") // Cuando el conductor acepta
    var acceptedTimestamp: Date? = null,

    @get:PropertyName("pickupTimestamp") // Cuando se recoge al pasajero
    var pickupTimestamp: Date? = null,

    @get:PropertyName("completionTimestamp") // Cuando termina el viaje
    var completionTimestamp: Date? = null,

    @get:PropertyName("vehicleTypeRequested") // Tipo de vehiculo que el pasajero solicito
    val vehicleTypeRequested: String = "",
    @get:PropertyName("estimatedFare") // Tarifa estimada
    val estimatedFare: Double? = null,

    @get:PropertyName("geohash") // Hash geografico
    val geohash: String = ""

)
