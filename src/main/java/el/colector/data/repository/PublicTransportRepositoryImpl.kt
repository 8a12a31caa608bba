/*
 * Reads public transport routes from a Firestore collection and manages a per-route subcollection
 * of active drivers, returning each outcome as a Result. Route lists go through
 * mapDocumentsToDTOs, which converts snapshots with automatic object mapping, while the
 * single-route lookup parses geometry and stops by hand from raw fields. Keyword search first
 * tries an exact match against a keywords array, and runs a name prefix query only when that finds
 * nothing. Driver presence follows an add, update, remove order on a document keyed by driver id,
 * and update needs the document that add creates. Firestore failures are caught and returned as
 * Result.Error, not thrown.
 */
package el.colector.data.repository

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import el.colector.data.repository.dto.PublicTransportRouteDTO
import el.colector.data.repository.dto.StopDTO
import el.colector.util.Result
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.tasks.await

class PublicTransportRepositoryImpl @Inject constructor(
    private val firestore: FirebaseFirestore
) : PublicTransportRepository {

    /**
     * Firestore collection and field names; the field names must match those stored in route
     * documents, or the queries below find nothing.
     */
    companion object {
        private const val TAG = "PublicTransportRepoImpl"
        private const val ROUTES_COLLECTION_NAME = "publicTransportRoutes"

        /**
         * Each route document holds its active drivers in this subcollection, one document per
         * driver id.
         */
        private const val ACTIVE_DRIVERS_SUBCOLLECTION = "activeDrivers"

        private const val KEYWORDS_FIELD = "keywords"

        private const val NAME_LOWERCASE_FIELD = "nameLowercase"
    }

    /**
     * Built once at construction and shared by every method, so all reads and writes target the
     * same top-level collection.
     */
    private val routesCollection: CollectionReference = firestore.collection(ROUTES_COLLECTION_NAME)

    /**
     * Converts snapshots one by one and keeps going past bad ones: a document whose mapping throws
     * or yields null is logged and left out, so the result can be shorter than the input but is
     * never an error.
     */
    private fun mapDocumentsToDTOs(documents: List<DocumentSnapshot>): List<PublicTransportRouteDTO> {
        val routesList = mutableListOf<PublicTransportRouteDTO>()
        for (document in documents) {
            try {
                val routeDTO = document.toObject(PublicTransportRouteDTO::class.java)?.apply {
                    // toObject does not take the id from the document key, so it is copied in
                    // here.
                    this.id = document.id // Asigna el ID después de la conversión

                    // Asegurar que nameLowercase se genere si no viene de Firestore
                    if (this.nameLowercase.isNullOrBlank() && name.isNotBlank()) {
                        // Filled only in memory and never written back; e.g. name "Ruta Centro"
                        // with no stored nameLowercase gives "ruta centro".
                        this.nameLowercase = name.lowercase(Locale.ROOT)
                    }
                }
                if (routeDTO != null) {
                    routesList.add(routeDTO)
                } else {
                    Log.w(TAG, "Documento ${document.id} no pudo ser convertido a PublicTransportRouteDTO (resultado nulo).")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error al convertir documento ${document.id} a PublicTransportRouteDTO", e)
            }
        }
        return routesList
    }

    override suspend fun getAllPublicRoutes(): Result<List<PublicTransportRouteDTO>> {
        Log.d(TAG, "getAllPublicRoutes: Intentando obtener todas las rutas.")
        return try {
            // Fetches the whole collection in one read, with no paging or limit.
            val snapshot = routesCollection.get().await()
            // An empty collection is a success with an empty list, not an error.
            if (snapshot.isEmpty) {
                Log.d(TAG, "getAllPublicRoutes: No se encontraron documentos.")
                return Result.Success(emptyList())
            }
            val routes = mapDocumentsToDTOs(snapshot.documents)
            Log.i(TAG, "getAllPublicRoutes: Se mapearon ${routes.size} rutas.")
            Result.Success(routes)
        } catch (e: Exception) {
            Log.e(TAG, "Error crítico obteniendo todas las rutas públicas desde Firestore", e)
            Result.Error(e)
        }
    }

    /**
     * Returns the first non-empty result of two queries, or an empty list if both are empty; a
     * null or blank keyword goes to getAllPublicRoutes instead.
     */
    override suspend fun getPublicRoutes(keyword: String?): Result<List<PublicTransportRouteDTO>> {
        Log.d(TAG, "getPublicRoutes: Buscando con keyword: '$keyword'")
        if (keyword.isNullOrBlank()) {
            return getAllPublicRoutes()
        }

        // Normalised the same way as nameLowercase, e.g. "  Centro " becomes "centro", so both
        // queries compare like with like.
        val lowercasedKeyword = keyword.trim().lowercase(Locale.ROOT)

        // The array query needs the exact normalised keyword as an element, so "cen" does not
        // match a route whose keywords hold only "centro".
        try {
            // Intento 1: Búsqueda por array de keywords
            val keywordsQuerySnapshot = routesCollection
                .whereArrayContains(KEYWORDS_FIELD, lowercasedKeyword)
                .get()
                .await()

            // The prefix query runs only when no document lists the keyword, so results of the two
            // queries are never merged.
            if (!keywordsQuerySnapshot.isEmpty) {
                val routes = mapDocumentsToDTOs(keywordsQuerySnapshot.documents)
                return Result.Success(routes)
            }

            // Intento 2: Búsqueda por prefijo en nameLowercase
            // Esta es una búsqueda de prefijo, no "contiene".
            val lowercaseNameQuerySnapshot = routesCollection
                .orderBy(NAME_LOWERCASE_FIELD)
                .startAt(lowercasedKeyword)
                .endAt(lowercasedKeyword + '\uf8ff')
                .limit(20) // Limitar para buscas por prefijo
                .get()
                .await()

            if (!lowercaseNameQuerySnapshot.isEmpty) {
                val routes = mapDocumentsToDTOs(lowercaseNameQuerySnapshot.documents)
                return Result.Success(routes)
            }

            // Si no hay resultados, se devuelve una lista vacía.
            return Result.Success(emptyList())

        } catch (e: Exception) {
            Log.e(TAG, "Error crítico buscando rutas públicas para: $keyword", e)
            return Result.Error(e) // Propagar el error
        }
    }

    /**
     * Returns Success(null) for a blank id or a missing document, so callers can tell not-found
     * apart from a failed read, which returns Error.
     */
    override suspend fun getPublicTransportRouteDetails(routeId: String): Result<PublicTransportRouteDTO?> {
        if (routeId.isBlank()) {
            Log.w(TAG, "getPublicTransportRouteDetails: routeId is blank.")
            return Result.Success(null) // Ruta con ID inválido no encontrada
        }
        // The DTO is built field by field rather than through toObject, since several stored names
        // differ from the DTO names, such as routeName, codigoRuta, colorHex and statusRuta.
        return try {
            Log.d(TAG, "Fetching details for route ID: '$routeId' from '$ROUTES_COLLECTION_NAME'")
            val documentSnapshot = routesCollection.document(routeId).get().await()

            if (!documentSnapshot.exists()) {
                Log.w(TAG, "No document for route ID: '$routeId'")
                return Result.Success(null)
            }

            // --- Parsing para 'geometry' (List<GeoPoint>) desde Firestore ---
            val rawPathData = documentSnapshot.get("geometry")
            // Path items that are neither GeoPoints nor complete coordinate maps are skipped
            // silently. If "geometry" is absent or not a list, the result is an empty list, never
            // null.
            val pathAsGeoPointList = (rawPathData as? List<*>)?.mapNotNull { item ->
                when (item) {
                // Firestore devuelve objetos com.google.firebase.firestore.GeoPoint para tipos GeoPoint
                    is com.google.firebase.firestore.GeoPoint -> item
                // Si se guardaran como mapas con campos "latitude" y "longitude"
                    is Map<*, *> -> {
                        // Map entries accept any Number, so integer and floating values both work;
                        // a map missing either coordinate is dropped from the path.
                        val lat = (item["latitude"] as? Number)?.toDouble()
                        val lng = (item["longitude"] as? Number)?.toDouble()
                        if (lat != null && lng != null) com.google.firebase.firestore.GeoPoint(lat, lng) else null
                    }
                    else -> null
                }
            } ?: emptyList()

            // --- Parsing para 'stops' (List<StopDTO>) desde Firestore ---
            val stopsList = (documentSnapshot.get("stops") as? List<*>)?.mapNotNull { stopData ->
                val stopMap = stopData as Map<*, *> // Asumiendo que es un Map
                // Stop coordinates are resolved in order: flat latitude and longitude, then a
                // location GeoPoint, then a location map; a stop with none of these is logged and
                // dropped.
                var geoPoint: com.google.firebase.firestore.GeoPoint? = null

                // Prioridad 1: campos planos latitude/longitude
                val latVal = stopMap["latitude"] as? Double
                // Flat coordinates count only when both are stored as Double; otherwise the
                // location field is tried.
                val lonVal = stopMap["longitude"] as? Double

                if (latVal != null && lonVal != null) {
                    geoPoint = com.google.firebase.firestore.GeoPoint(latVal, lonVal)
                } else {
                    // Prioridad 2: campo location (que debería ser GeoPoint o Map)
                    val locationData = stopMap["location"]
                    if (locationData is com.google.firebase.firestore.GeoPoint) {
                        geoPoint = locationData
                    } else if (locationData is Map<*, *>) { // Si location es un mapa {latitude: ..., longitude: ...}
                        val locLat = (locationData["latitude"] as? Number)?.toDouble()
                        val locLng = (locationData["longitude"] as? Number)?.toDouble()
                        if (locLat != null && locLng != null) {
                            geoPoint = com.google.firebase.firestore.GeoPoint(locLat, locLng)
                        }
                    }
                }

                if (geoPoint != null) {
                    // Stops without a name get a fixed placeholder. A stop without stopIdentifier
                    // gets an id built from the route id and the last four characters of the hash
                    // of its latitude text, so that id depends only on those two values.
                    val stopName = stopMap["name"] as? String ?: "Parada por Defecto"
                    // Generar un stopIdentifier si no existe en la data
                    val stopId = stopMap["stopIdentifier"] as? String
                        ?: (documentSnapshot.id + "_stop_" + geoPoint.latitude.toString().hashCode().toString().takeLast(4))
                    // sequence may be absent, leaving order null; in the sort below null orders
                    // come first, and stops with equal order keep their stored order.
                    val stopOrder = (stopMap["sequence"] as? Number)?.toLong()

                    StopDTO(
                        name = stopName,
                        location = geoPoint,
                        id = stopId,
                        order = stopOrder
                    )
                } else {
                    Log.w(TAG, "Stop en ruta ${documentSnapshot.id} sin coordenadas válidas: $stopMap")
                    null
                }
            }?.sortedBy { it.order } ?: emptyList() // Ordenar paradas por su orden

            // --- Construir PublicTransportRouteDTO directamente ---
            // Los campos deben coincidir con PublicTransportRouteDTO
            val routeDto = PublicTransportRouteDTO(
                id = documentSnapshot.id, // Asignar el ID del documento
                name = documentSnapshot.getString("routeName") ?: "Ruta sin nombre", // 'routeName' se mapea a 'name'
                code = documentSnapshot.getString("codigoRuta"),
                nameLowercase = documentSnapshot.getString("nameLowercase"),
                description = documentSnapshot.getString("description"),
                color = documentSnapshot.getString("colorHex"),
                stops = stopsList,
                creationDate = documentSnapshot.getTimestamp("creationDate"),
                masterUid = documentSnapshot.getString("masterUid"),
                organizationName = documentSnapshot.getString("organizationName"),
                rif = documentSnapshot.getString("rif"),
                status = documentSnapshot.getString("statusRuta"),
                keywords = documentSnapshot.get("keywords") as? List<String>,
                routeType = documentSnapshot.getString("routeType"),
                geoPointPath = pathAsGeoPointList, // Usando el campo parseado
                agencyId = documentSnapshot.getString("agencyId"),
                shortName = documentSnapshot.getString("shortName"),
                textColor = documentSnapshot.getString("textColor")
            )
            // Asegurar nameLowercase si no viene de Firestore
            if (routeDto.nameLowercase.isNullOrBlank() && routeDto.name.isNotBlank()) {
                // Same fallback as in mapDocumentsToDTOs, so both paths give a lowercase name
                // whenever the route has a name.
                routeDto.nameLowercase = routeDto.name.lowercase(Locale.ROOT)
            }

            // geoPointPath and stops are never null here, since both parses fall back to empty
            // lists.
            Log.d(TAG, "Details: ${routeDto.name}, Points: ${routeDto.geoPointPath.size}, Stops: ${routeDto.stops.size}")
            Result.Success(routeDto)
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching details for ID: '$routeId'", e)
            Result.Error(e)
        }
    }

    /**
     * Uses set, so the driver document is created or fully replaced; lastLocation is stored as
     * null when no initial location is given, and lastUpdate uses the device clock.
     */
    override suspend fun addActiveDriverToRoute(routeId: String, driverId: String, initialLocation: GeoPoint?): Result<Unit> {
        return try {
            val driverData = mapOf( // Datos del documento del conductor activo
                "lastLocation" to initialLocation,
                "lastUpdate" to Timestamp.now()
            )
            routesCollection.document(routeId)
                .collection(ACTIVE_DRIVERS_SUBCOLLECTION)
                .document(driverId) // Usar driverId como ID del documento del conductor activo
                .set(driverData)
                .await()
            Log.i(TAG, "Conductor $driverId añadido/actualizado como activo en ruta $routeId")
            Result.Success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Error al añadir conductor activo $driverId a ruta $routeId", e)
            Result.Error(e)
        }
    }

    /**
     * Must follow addActiveDriverToRoute: update fails when the driver document does not exist,
     * and that failure comes back as Error without being logged.
     */
    override suspend fun updateActiveDriverLocationOnRoute(routeId: String, driverId: String, newLocation: GeoPoint): Result<Unit> {
        return try {
            val updateData = mapOf(
                "lastLocation" to newLocation,
                "lastUpdate" to Timestamp.now()
            )
            routesCollection.document(routeId)
                .collection(ACTIVE_DRIVERS_SUBCOLLECTION)
                .document(driverId)
                .update(updateData) // 'update' falla si el doc no existe.
                .await()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    /**
     * Deletes only the driver document under the route; the route document and its other drivers
     * are untouched.
     */
    override suspend fun removeActiveDriverFromRoute(routeId: String, driverId: String): Result<Unit> {
        return try {
            routesCollection.document(routeId)
                .collection(ACTIVE_DRIVERS_SUBCOLLECTION)
                .document(driverId)
                .delete()
                .await()
            Log.i(TAG, "Conductor $driverId eliminado de activos en ruta $routeId")
            Result.Success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Error al eliminar conductor activo $driverId de ruta $routeId", e)
            Result.Error(e)
        }
    }
}
