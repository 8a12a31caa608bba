/*
 * Keeps a driver's position flowing to Firestore while that driver's profile says they are online.
 * A start command carries the driver id, and the service then listens to that driver's users
 * document. Each snapshot either starts fused-location updates or stops the service when the
 * driver goes offline, the document disappears or the listener errors; only the offline case also
 * deletes the live-location entry. Each location fix goes to the driver console link and triggers
 * a fresh profile read, whose role decides which fields are merged into driver_live_locations,
 * plus the active trip's last known position. The location callback reads currentDriverId at each
 * fix, so a new driver id redirects writes without re-registering location updates.
 */
package el.colector.features.driver_tools_feature.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.firebase.geofire.GeoFireUtils
import com.firebase.geofire.GeoLocation
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import dagger.hilt.android.AndroidEntryPoint
import el.colector.MainActivity
import el.colector.R
import el.colector.ui.main.UiDriverStatus
import el.colector.util.DriverConsoleLink
import javax.inject.Inject
import kotlinx.coroutines.Job

@AndroidEntryPoint(Service::class)
class LiveLocationReporterService : Hilt_LiveLocationReporterService() {

    private val TAG = "LiveLocationReporterSvc"
    /**
     * Set in onCreate, so it exists before any command or callback uses it.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Built once in onCreate and reused for every request and removal, so removeLocationUpdates
     * targets the same object that was registered.
     */
    private lateinit var locationCallback: LocationCallback

    /**
     * A plain Job used only as a flag: non-null and active means location updates are registered.
     * It is cancelled and cleared in stopServiceAndCleanup so that a later online snapshot can
     * register again.
     */
    private var locationUpdatesJob: Job? = null

    /**
     * The driver whose data is reported; read by the location callback at each fix, so changing it
     * redirects later writes.
     */
    private var currentDriverId: String? = null

    /**
     * Snapshot listener on the current driver's profile; at most one is kept, and it is removed
     * before a new one is added or on cleanup.
     */
    private var userProfileListener: ListenerRegistration? = null

    @Inject
    lateinit var driverConsoleLink: DriverConsoleLink

    @Inject
    lateinit var firestore: FirebaseFirestore

    companion object {
        /**
         * Intent extra key under which callers pass the driver id; a missing or blank value makes
         * the command do nothing but log.
         */
        const val EXTRA_DRIVER_ID = "el.colector.features.driver_tools_feature.service.EXTRA_DRIVER_ID"
    }

    override fun onCreate() {
        // The Hilt base class injects fields here, so firestore and driverConsoleLink are ready
        // before any command arrives.
        super.onCreate()
        Log.d(TAG, "onCreate")
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Creating the callback before any command means startLocationUpdates never meets an
        // uninitialised lateinit.
        setupLocationCallback()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Log.d(TAG, "onStartCommand - Intent: $intent, Flags: $flags, StartId: $startId")

        val newDriverId = intent?.getStringExtra(EXTRA_DRIVER_ID)

        if (!newDriverId.isNullOrBlank()) {
            // Comparing with the stored id keeps a repeated start for the same driver from
            // removing and re-adding the profile listener, which would deliver a fresh initial
            // snapshot.
            if (currentDriverId != newDriverId) {
                // El conductor ha cambiado. Es crucial actualizar y reiniciar los observadores.
                Log.i(TAG, "Servicio (re)iniciado para un NUEVO driver: $newDriverId. Reiniciando listeners.")
                currentDriverId = newDriverId
                observeDriverProfile(newDriverId)
            } else {
                // El conductor es el mismo, no es necesario re-inicializar los listeners.
                Log.d(TAG, "Comando recibido para el mismo driver ya activo: $newDriverId. No se reinicia el listener de perfil.")
            }
            // Runs on every valid command, not only the first; posting the same notification id
            // again replaces the existing notification.
            startForegroundIfNeeded()
        } else {
            Log.w(TAG, "onStartCommand recibido con driverId nulo o vacío. El servicio esperará un Intent válido.")
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the driver id is recovered and the profile listener is set up again.
        return START_REDELIVER_INTENT
    }

    private fun observeDriverProfile(driverId: String) {
        // Drops the previous driver's listener so snapshots for two drivers never control this
        // service at once.
        userProfileListener?.remove()
        Log.d(TAG, "Iniciando observación del perfil del driver: $driverId")

        userProfileListener = firestore.collection("users").document(driverId)
            .addSnapshotListener { documentSnapshot, error ->
                if (error != null) {
                    Log.e(TAG, "Error escuchando el perfil del driver $driverId:", error)
                    stopServiceAndCleanup()
                    return@addSnapshotListener
                }

                if (documentSnapshot != null && documentSnapshot.exists()) {
                    val isOnline = documentSnapshot.getBoolean("isOnline")
                    // Only an explicit true counts as online; a missing field (null) or false
                    // takes the offline branch, which stops the service.
                    if (isOnline == true) {
                        Log.i(TAG, "Driver $driverId está ONLINE. Asegurando que el reporte de ubicación esté activo.")
                        driverConsoleLink.updateDriverStatus(UiDriverStatus.ONLINE)
                        // Called on every online snapshot, including unrelated profile edits;
                        // startLocationUpdates ignores calls while already active.
                        startLocationUpdates()
                    } else {
                        Log.i(TAG, "Driver $driverId está OFFLINE. Deteniendo reporte y el servicio.")
                        driverConsoleLink.updateDriverStatus(UiDriverStatus.OFFLINE)
                        // Whoever set the driver offline, his position leaves the live map.
                        firestore.collection("driver_live_locations").document(driverId).delete()
                        stopServiceAndCleanup()
                    }
                } else {
                    Log.w(TAG, "El documento del driver $driverId ya no existe. Deteniendo servicio.")
                    stopServiceAndCleanup()
                }
            }
    }

    private fun setupLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Only the most recent fix of a batch is used.
                locationResult.lastLocation?.let { location ->
                    // Usamos el driver activo guardado en la clase.
                    val driverId = currentDriverId ?: return@let
                    Log.d(TAG, "Ubicación recibida para $driverId: ${location.latitude}, ${location.longitude}")

                    val currentGeoPoint = GeoPoint(location.latitude, location.longitude)
                    driverConsoleLink.updateLocation(currentGeoPoint)
                    updateDriverLiveLocationInFirestore(driverId, location)
                }
            }
        }
    }

    private fun startLocationUpdates() {
        if (locationUpdatesJob?.isActive == true) {
            Log.d(TAG, "El job de ubicación ya está activo. No se inicia uno nuevo.")
            return
        }
        Log.i(TAG, "Iniciando actualizaciones de ubicación.")

        // Asks for high-accuracy fixes about every 10 s, accepting them as often as every 5 s.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, LOCATION_UPDATE_INTERVAL_MS)
            .setMinUpdateIntervalMillis(FASTEST_LOCATION_UPDATE_INTERVAL_MS).build()

        try {
            // Callbacks run on the main thread; a missing location permission surfaces here as a
            // SecurityException.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            // Marked active only after the request succeeded, so a failed request leaves the flag
            // null.
            locationUpdatesJob = Job()
        } catch (e: SecurityException) {
            Log.e(TAG, "Error de seguridad al solicitar actualizaciones de ubicación.", e)
            stopServiceAndCleanup()
        }
    }

    private fun updateDriverLiveLocationInFirestore(driverId: String, location: Location) {
        // Every fix re-reads the profile, so changes to role, vehicle, route or active trip show
        // up on the next position without restarting the service.
        val userDocRef = firestore.collection("users").document(driverId)
        val liveLocationsColRef = firestore.collection("driver_live_locations")

        userDocRef.get()
            .addOnSuccessListener { userDoc ->
                if (userDoc == null || !userDoc.exists()) {
                    Log.e(TAG, "Error crítico: No se encontró el perfil del usuario $driverId para actualizar la ubicación en vivo.")
                    return@addOnSuccessListener
                }

                val role = userDoc.getString("role")

                val dataToSet = hashMapOf<String, Any>(
                    "location" to GeoPoint(location.latitude, location.longitude),
                    "lastUpdate" to FieldValue.serverTimestamp(),
                    "isOnline" to true,
                    "userId" to driverId,
                    // Five characters: the passenger's map finds private drivers by this exact cell.
                    "geohash" to GeoFireUtils.getGeoHashForLocation(GeoLocation(location.latitude, location.longitude), 5)
                )

                // Role picks the extra fields. A PRIVATE_DRIVER with no privateVehicleType gets
                // driverType and vehicleType UNKNOWN, and any stored currentOperatingRouteId is
                // removed. A PUBLIC_DRIVER with no route and no sub-role gets
                // currentOperatingRouteId "", driverType DRIVER_ASOCIADO and vehicleType
                // PUBLIC_TRANSPORT.
                when (role) {
                    "PRIVATE_DRIVER" -> {
                        val vehicleType = userDoc.getString("privateVehicleType") ?: "UNKNOWN"
                        dataToSet["role"] = "PRIVATE_DRIVER"
                        dataToSet["driverType"] = vehicleType
                        dataToSet["vehicleType"] = vehicleType
                        dataToSet["currentOperatingRouteId"] = FieldValue.delete()
                    }
                    "PUBLIC_DRIVER" -> {
                        val currentRouteId = userDoc.getString("currentOperatingRouteId") ?: ""
                        dataToSet["role"] = "PUBLIC_DRIVER"
                        dataToSet["driverType"] = userDoc.getString("publicDriverSubRole") ?: "DRIVER_ASOCIADO"
                        dataToSet["vehicleType"] = "PUBLIC_TRANSPORT"
                        dataToSet["currentOperatingRouteId"] = currentRouteId
                    }
                    else -> {
                        // Any other role, including null, skips both the live-location write and
                        // the trip update below.
                        Log.w(TAG, "Rol de conductor desconocido: '$role'. No se escribirá en driver_live_locations.")
                        return@addOnSuccessListener
                    }
                }

                Log.i(TAG, "¡SERVICIO ÉXITO! Live Location actualizada. Rol: ${dataToSet["role"]}, Ruta: ${dataToSet["currentOperatingRouteId"] ?: "N/A"}")
                // Merge leaves fields absent from dataToSet untouched, except those marked for
                // removal with FieldValue.delete().
                liveLocationsColRef.document(driverId).set(dataToSet, SetOptions.merge())
                    .addOnFailureListener { e -> Log.e(TAG, "Error servicio escribiendo live location", e) }

                val activeTripId = userDoc.getString("activeTripId")
                // A blank or missing trip id skips this step; a Firestore update fails rather than
                // creating the ride request document if it does not exist.
                if (!activeTripId.isNullOrBlank()) {
                    firestore.collection("private_ride_requests").document(activeTripId)
                        .update("driverLastKnownLocation", GeoPoint(location.latitude, location.longitude))
                }
            }
            .addOnFailureListener { e -> Log.e(TAG, "Error leyendo el perfil del usuario para actualizar la ubicación.", e) }
    }

    private fun stopServiceAndCleanup() {
        Log.d(TAG, "stopServiceAndCleanup: Deteniendo todo.")
        // The null-safe removals and the nulling of fields mean a second call, such as from
        // onDestroy after stopSelf, does not touch the listener or job again.
        userProfileListener?.remove()
        userProfileListener = null
        // Clearing the job lets startLocationUpdates register again if the service is started
        // anew.
        locationUpdatesJob?.cancel()
        locationUpdatesJob = null
        try {
            // Uses the same callback object that was registered; any exception is logged so
            // stopSelf still runs.
            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {
            Log.e(TAG, "Excepción al remover location updates", e)
        }
        stopSelf()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: El servicio está siendo destruido.")
        stopServiceAndCleanup()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        // The service is only started, never bound.
        return null
    }

    private fun startForegroundIfNeeded() {
        // Notification channels exist from Android O on; creating one whose id already exists does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            )
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(notificationChannel)
        }
        // Puts the service in the foreground with the ongoing notification, which lets it keep
        // receiving locations while the app is in the background.
        startForeground(NOTIFICATION_ID, createNotification())
    }

    private fun createNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on; FLAG_UPDATE_CURRENT
        // refreshes any existing intent for request code 0.
        val pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingIntentFlags)

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("Colector Conductor")
            .setContentText("En servicio, reportando ubicación...")
            .setSmallIcon(R.drawable.ic_bus_marker)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
