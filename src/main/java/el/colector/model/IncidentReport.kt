/*
 * Maps an incident report document. The id is taken from the document ID, and a null reportedAt
 * gets the server's timestamp on write.
 */
package el.colector.model

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

data class IncidentReport(
    @DocumentId val id: String? = null,
    val reporterUserId: String = "",
    val incidentType: String = "",
    val location: GeoPoint = GeoPoint(0.0, 0.0),
    @ServerTimestamp val reportedAt: Date? = null,
    val expiresAt: Date? = null
)
