// Stand-in for Cloud Firestore's DocumentReference: reads, writes and listens to one document of the in-memory database.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    internal val path: String
) {
    val id: String
        get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = firestore.task { snapshot() }

    /** Replaces the document with [data] (a map or a model object), or merges it in with [SetOptions.merge]. */
    fun set(data: Any, options: SetOptions? = null): Task<Void> =
        write(FirebaseFirestore.setWrite(path, data, options?.merge == true))

    /** Sets the given (dotted) field paths; the Task fails with NOT_FOUND when the document is missing. */
    fun update(data: Map<String, Any?>): Task<Void> = write(FirebaseFirestore.updateWrite(path, data))

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun delete(): Task<Void> = write(FirebaseFirestore.deleteWrite(path))

    /** Hears the document now and after every change to it, on the main thread, until removed. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watch(::snapshot, listener) { it.fields }

    internal fun snapshot(): DocumentSnapshot = DocumentSnapshot(this, firestore.read(path))

    private fun write(write: Write): Task<Void> = firestore.task {
        firestore.commit(listOf(write))
        null
    }
}
