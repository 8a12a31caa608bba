// Stand-in for Cloud Firestore (com.google.firebase.firestore): an in-memory database, one per process, with atomic writes and snapshot listeners.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.Firebase
import com.google.firebase.Timestamp

/** One write of a commit: the document path and how it turns the old data (null if absent) into the new. */
internal typealias Write = Pair<String, (Map<String, Any?>?, Timestamp) -> Map<String, Any?>?>

/**
 * The database: documents kept by path ("users/u1", "publicTransportRoutes/r1/activeDrivers/d1"), starting empty.
 * Every read and write runs under this object's lock and completes its Task at once; listeners hear on the main looper.
 */
class FirebaseFirestore private constructor() {

    private val documents = HashMap<String, Map<String, Any?>>()
    private val watches = mutableListOf<Watch<*>>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /** Runs [updateFunction] with the database locked and commits its writes only if it returns normally. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> = task {
        val transaction = Transaction()
        updateFunction.apply(transaction).also { commit(transaction.writes) }
    }

    /** Collects the writes of [batchFunction] and commits them together: all or none. */
    fun runBatch(batchFunction: WriteBatch.Function): Task<Void> = task {
        commit(WriteBatch().also { batchFunction.apply(it) }.writes)
        null
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { documents[path] }

    /** The documents directly inside [collectionPath], by id. */
    internal fun documentsIn(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        val prefix = "$collectionPath/"
        documents.filterKeys { it.startsWith(prefix) && it.indexOf('/', prefix.length) < 0 }
            .map { (path, data) -> path.substring(prefix.length) to data }
    }

    /** Applies [writes] in order; if one fails (update of a missing document) nothing is applied. */
    internal fun commit(writes: List<Write>) = synchronized(this) {
        val now = Timestamp.now()
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        for ((path, write) in writes) staged[path] = write(if (path in staged) staged[path] else documents[path], now)
        for ((path, data) in staged) if (data == null) documents.remove(path) else documents[path] = data
        watches.toList().forEach { it.refresh() }
    }

    /** Runs [block] under the lock and hands its result (or exception) to a completed Task. */
    internal fun <T> task(block: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        try {
            source.setResult(synchronized(this) { block() })
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }

    /** Registers a listener that hears [snapshot] now and after each commit that changes its [key]. */
    internal fun <T> watch(snapshot: () -> T, listener: EventListener<T>, key: (T) -> Any?): ListenerRegistration =
        synchronized(this) { Watch(snapshot, listener, key).also { watches += it; it.refresh() } }

    private inner class Watch<T>(
        private val snapshot: () -> T,
        private val listener: EventListener<T>,
        private val key: (T) -> Any?
    ) : ListenerRegistration {
        private var lastKey: Any? = this
        @Volatile private var active = true

        fun refresh() {
            val value = snapshot()
            val newKey = key(value)
            if (newKey == lastKey) return
            lastKey = newKey
            mainHandler.post { if (active) listener.onEvent(value, null) }
        }

        override fun remove() {
            active = false
            synchronized(this@FirebaseFirestore) { watches.remove(this) }
        }
    }

    companion object {
        private val database by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = database

        private val AUTO_ID_CHARS = ('A'..'Z') + ('a'..'z') + ('0'..'9')

        internal fun autoId(): String = (1..20).map { AUTO_ID_CHARS.random() }.joinToString("")

        /** set(): replaces the document, or with merge deep-merges [data] into it. */
        internal fun setWrite(path: String, data: Any, merge: Boolean): Write = path to { old, now ->
            @Suppress("UNCHECKED_CAST")
            val fields = CustomClassMapper.serialize(data) as Map<String, Any?>
            mergeInto(if (merge && old != null) LinkedHashMap(old) else LinkedHashMap(), fields, now)
        }

        /** update(): sets each dotted field path; fails with NOT_FOUND when the document is missing. */
        internal fun updateWrite(path: String, fields: Map<String, Any?>): Write = path to { old, now ->
            val doc = LinkedHashMap(old ?: throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND))
            for ((fieldPath, value) in fields) {
                val parts = fieldPath.split('.')
                var map: MutableMap<String, Any?> = doc
                for (part in parts.dropLast(1)) {
                    @Suppress("UNCHECKED_CAST")
                    val child = LinkedHashMap((map[part] as? Map<String, Any?>).orEmpty())
                    map[part] = child
                    map = child
                }
                put(map, parts.last(), CustomClassMapper.serialize(value), now, replaceMaps = true)
            }
            doc
        }

        internal fun deleteWrite(path: String): Write = path to { _, _ -> null }

        private fun mergeInto(target: MutableMap<String, Any?>, fields: Map<String, Any?>, now: Timestamp): Map<String, Any?> {
            for ((key, value) in fields) put(target, key, value, now, replaceMaps = false)
            return target
        }

        /** Stores [value] under [key], turning FieldValue sentinels into their results. */
        private fun put(target: MutableMap<String, Any?>, key: String, value: Any?, now: Timestamp, replaceMaps: Boolean) {
            when {
                value is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val old = if (replaceMaps) null else target[key] as? Map<String, Any?>
                    @Suppress("UNCHECKED_CAST")
                    target[key] = mergeInto(LinkedHashMap(old.orEmpty()), value as Map<String, Any?>, now)
                }
                value !is FieldValue -> target[key] = value
                value.kind == FieldValue.Kind.DELETE -> target.remove(key)
                value.kind == FieldValue.Kind.SERVER_TIMESTAMP -> target[key] = now
                else -> target[key] = when (val old = target[key]) {
                    is Long -> old + value.operand
                    is Double -> old + value.operand
                    else -> value.operand
                }
            }
        }
    }
}

/** `Firebase.firestore` (com.google.firebase.Firebase): the process's single database. */
val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
