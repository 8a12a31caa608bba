// Stand-in for Cloud Firestore's DocumentSnapshot and QuerySnapshot: read-only views of documents of the in-memory database.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

class DocumentSnapshot internal constructor(
    private val reference: DocumentReference,
    internal val fields: Map<String, Any?>?
) {
    val id: String
        get() = reference.id

    fun exists(): Boolean = fields != null

    /** The value at a (dotted) field path, or null when the document or field is missing. */
    fun get(field: String): Any? = fields?.let { valueAt(it, field) }.takeIf { it !== Missing }

    fun getString(field: String): String? = get(field) as String?

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getTimestamp(field: String): Timestamp? = get(field) as Timestamp?

    fun getGeoPoint(field: String): GeoPoint? = get(field) as GeoPoint?

    fun <T> toObject(valueType: Class<T>): T? = fields?.let { CustomClassMapper.toObject(it, valueType, id) }
}

/** Marks a field that is absent, as opposed to present and null. */
internal object Missing

/** The value at a dotted field path ("reactions.LIKE"), or [Missing]. */
internal fun valueAt(data: Map<String, Any?>, fieldPath: String): Any? =
    fieldPath.split('.').fold<String, Any?>(data) { value, key ->
        if (value is Map<*, *> && value.containsKey(key)) value[key] else Missing
    }

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean
        get() = documents.isEmpty()

    fun size(): Int = documents.size

    fun <T> toObjects(clazz: Class<T>): List<T> = documents.map { it.toObject(clazz)!! }
}
