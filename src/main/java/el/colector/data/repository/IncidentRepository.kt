/*
 * Writes incident reports to the Firestore collection map_incidents and streams back the ones
 * still active. submitIncident stamps each report with a server-side reportedAt and a
 * client-computed expiresAt five minutes ahead. getActiveIncidentsFlow queries the last 24 hours
 * by reportedAt, then drops on the client any report whose expiresAt has passed. Both methods rely
 * on the same collection and field names, which toObject maps onto IncidentReport.
 */
package el.colector.data.repository

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.snapshots
import el.colector.model.IncidentReport
import java.util.Calendar
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

@Singleton
class IncidentRepository @Inject constructor(
    private val firestore: FirebaseFirestore
) {
    /**
     * Any exception from building or writing the document comes back as Result.failure instead of
     * being thrown; null arguments are stored as null fields.
     */
    suspend fun submitIncident(
        reporterUserId: String?,
        incidentTypeString: String?,
        currentLocation: GeoPoint?
    ): Result<Unit> {
        return try {
            val calendar = Calendar.getInstance()
            // expiresAt comes from the device clock while reportedAt comes from the server, so a
            // skewed device clock shifts expiry relative to the report time.
            calendar.add(Calendar.MINUTE, 5) // 5 minutos para expirar
            val expiresAtDate = calendar.time

            val incidentData = hashMapOf(
                "reporterUserId" to reporterUserId,
                "incidentType" to incidentTypeString,
                "location" to currentLocation,
                "reportedAt" to FieldValue.serverTimestamp(),
                "expiresAt" to expiresAtDate
            )
            // await suspends until the add task completes, so success is returned only after the
            // write finishes.
            firestore.collection("map_incidents").add(incidentData).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The 24-hour cutoff is computed once when the flow is built, not per snapshot, so a
     * long-lived collector keeps that original window; expiry is checked against a fresh Date on
     * every snapshot instead.
     */
    fun getActiveIncidentsFlow(): Flow<List<IncidentReport>> {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.HOUR_OF_DAY, -24)
        val cutoffDate: Date = calendar.time
        val cutoffTimestamp = Timestamp(cutoffDate)

        return firestore.collection("map_incidents")
            .whereGreaterThanOrEqualTo("reportedAt", cutoffTimestamp)
            .orderBy("reportedAt", Query.Direction.DESCENDING)
            .snapshots()
            .map { snapshot ->
                Log.d("IncidentRepo", "Snapshot. Docs from query: ${snapshot.size()}")
                val activeReports = mutableListOf<IncidentReport>()
                // A document that fails conversion is logged and skipped, so one bad document does
                // not end the stream.
                for (doc in snapshot.documents) {
                    try {
                        val report = doc.toObject(IncidentReport::class.java) // Asume expiresAt es Date
                        if (report != null) {
                            // Expiry is only re-checked when a new snapshot arrives: a report
                            // submitted at 12:00 expires at 12:05 but stays in the list until the
                            // next snapshot after 12:05, although the query still returns it.
                            val currentDate = Date()
                            // Asegurarse de que report.expiresAt no sea null antes de comparar
                            if (report.expiresAt != null && report.expiresAt.after(currentDate)) {
                                activeReports.add(report)
                            }
                        } else {
                            Log.w("IncidentRepo", "Doc ${doc.id} to null.")
                        }
                    } catch (e: Exception) {
                        Log.e("IncidentRepo", "Error converting ${doc.id}", e)
                    }
                }
                Log.d("IncidentRepo", "Returning ${activeReports.size} reports to VM.")
                activeReports
            }
    }
}
