// Stand-in for Cloud Firestore's Query and CollectionReference: filters, order, cursors and limit over the in-memory database.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp

/**
 * A query over the documents directly inside one collection. As in Firestore, a document lacking an orderBy field
 * is left out, values of different types never match a comparison, and ties are ordered by document id.
 */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val spec: Spec = Spec()
) {
    enum class Direction { ASCENDING, DESCENDING }

    internal data class Cursor(val values: List<Any?>, val documentId: String?, val before: Boolean)

    internal data class Spec(
        val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
        val orders: List<Pair<String, Direction>> = emptyList(),
        val limit: Long? = null,
        val start: Cursor? = null,
        val end: Cursor? = null
    )

    fun whereEqualTo(field: String, value: Any?): Query = where(field, value) { it == 0 }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query = where(field, value) { it >= 0 }

    fun whereLessThan(field: String, value: Any): Query = where(field, value) { it < 0 }

    fun whereArrayContains(field: String, value: Any): Query {
        val wanted = CustomClassMapper.serialize(value)
        return copy(spec.copy(filters = spec.filters + { data ->
            (valueAt(data, field) as? List<*>)?.any { sameType(it, wanted) && compare(it, wanted) == 0 } == true
        }))
    }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        copy(spec.copy(orders = spec.orders + (field to direction)))

    fun limit(limit: Long): Query = copy(spec.copy(limit = limit))

    /** Starts at the documents whose orderBy fields are at or after [fieldValues]. */
    fun startAt(vararg fieldValues: Any): Query =
        copy(spec.copy(start = Cursor(fieldValues.map(CustomClassMapper::serialize), null, before = true)))

    /** Starts just after [snapshot], by its orderBy fields and then its id. */
    fun startAfter(snapshot: DocumentSnapshot): Query = copy(spec.copy(start = Cursor(
        spec.orders.map { (field, _) -> snapshot.get(field) }, snapshot.id, before = false
    )))

    /** Ends at the documents whose orderBy fields are at or before [fieldValues]. */
    fun endAt(vararg fieldValues: Any): Query =
        copy(spec.copy(end = Cursor(fieldValues.map(CustomClassMapper::serialize), null, before = false)))

    fun get(): Task<QuerySnapshot> = firestore.task { snapshot() }

    /** Hears the results now and after every change to them, on the main thread, until removed. */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watch(::snapshot, listener) { result -> result.documents.map { it.id to it.fields } }

    private fun snapshot(): QuerySnapshot {
        val order = Comparator<Pair<String, Map<String, Any?>>> { a, b -> compareToCursor(a, cursorOf(b)) }
        var docs = firestore.documentsIn(collectionPath)
            .filter { (_, data) -> spec.filters.all { it(data) } && spec.orders.all { valueAt(data, it.first) !== Missing } }
            .sortedWith(order)
        spec.start?.let { c -> docs = docs.filter { compareToCursor(it, c).let { r -> if (c.before) r >= 0 else r > 0 } } }
        spec.end?.let { c -> docs = docs.filter { compareToCursor(it, c) <= 0 } }
        spec.limit?.let { docs = docs.take(it.toInt()) }
        return QuerySnapshot(docs.map { (id, data) -> DocumentSnapshot(DocumentReference(firestore, "$collectionPath/$id"), data) })
    }

    private fun cursorOf(doc: Pair<String, Map<String, Any?>>) =
        Cursor(spec.orders.map { valueAt(doc.second, it.first) }, doc.first, before = true)

    /** Compares a document with a cursor in query order: orderBy fields first, then the document id. */
    private fun compareToCursor(doc: Pair<String, Map<String, Any?>>, cursor: Cursor): Int {
        for ((i, value) in cursor.values.withIndex()) {
            val (field, direction) = spec.orders.getOrNull(i) ?: break
            val r = compare(valueAt(doc.second, field), value)
            if (r != 0) return if (direction == Direction.DESCENDING) -r else r
        }
        val id = cursor.documentId ?: return 0
        val r = doc.first.compareTo(id)
        return if (spec.orders.lastOrNull()?.second == Direction.DESCENDING) -r else r
    }

    private fun where(field: String, value: Any?, test: (Int) -> Boolean): Query {
        val wanted = CustomClassMapper.serialize(value)
        return copy(spec.copy(filters = spec.filters + { data ->
            val actual = valueAt(data, field)
            actual !== Missing && sameType(actual, wanted) && test(compare(actual, wanted))
        }))
    }

    private fun copy(spec: Spec) = Query(firestore, collectionPath, spec)

    private companion object {
        /** Firestore's order of types: null, booleans, numbers, timestamps, strings, then the rest. */
        fun rank(value: Any?): Int = when (value) {
            null -> 0
            is Boolean -> 1
            is Number -> 2
            is Timestamp -> 3
            is String -> 4
            else -> 5
        }

        fun sameType(a: Any?, b: Any?) = rank(a) == rank(b)

        /** Numbers compare as numbers whether Long or Double; other values of one type by their natural order. */
        fun compare(a: Any?, b: Any?): Int {
            val r = rank(a).compareTo(rank(b))
            if (r != 0) return r
            return when {
                a is Boolean && b is Boolean -> a.compareTo(b)
                a is Long && b is Long -> a.compareTo(b)
                a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
                a is Timestamp && b is Timestamp -> a.compareTo(b)
                a is String && b is String -> a.compareTo(b)
                else -> if (a == b) 0 else 1
            }
        }
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {

    /** A reference to a new document with an automatic id; nothing is written until it is set. */
    fun document(): DocumentReference = document(FirebaseFirestore.autoId())

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$collectionPath/$documentPath")

    /** Writes [data] (a map or a model object) as a new document with an automatic id. */
    fun add(data: Any): Task<DocumentReference> {
        val reference = document()
        return firestore.task {
            firestore.commit(listOf(FirebaseFirestore.setWrite(reference.path, data, merge = false)))
            reference
        }
    }
}
