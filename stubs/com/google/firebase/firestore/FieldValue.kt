// Stand-in for Cloud Firestore's value types and small interfaces: FieldValue, GeoPoint, SetOptions, FirebaseFirestoreException, EventListener, ListenerRegistration.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

/** A sentinel written in place of a value; the database resolves it when the write is committed. */
class FieldValue private constructor(internal val kind: Kind, internal val operand: Long = 0) {
    internal enum class Kind { DELETE, SERVER_TIMESTAMP, INCREMENT }

    companion object {
        /** Removes the field. */
        @JvmStatic
        fun delete(): FieldValue = FieldValue(Kind.DELETE)

        /** Becomes the commit time (Timestamp.now()). */
        @JvmStatic
        fun serverTimestamp(): FieldValue = FieldValue(Kind.SERVER_TIMESTAMP)

        /** Adds [l] to the stored number, or sets [l] when the field is not a number. */
        @JvmStatic
        fun increment(l: Long): FieldValue = FieldValue(Kind.INCREMENT, l)
    }
}

class GeoPoint(val latitude: Double, val longitude: Double) {
    override fun equals(other: Any?) = other is GeoPoint && other.latitude == latitude && other.longitude == longitude

    override fun hashCode() = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString() = "GeoPoint { latitude=$latitude, longitude=$longitude }"
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        /** set() merges the given fields (nested maps deeply) into the document instead of replacing it. */
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {
    enum class Code { NOT_FOUND, ABORTED }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    /** Stops the listener; no event is delivered after this returns. */
    fun remove()
}
