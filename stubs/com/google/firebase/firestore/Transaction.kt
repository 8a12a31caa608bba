// Stand-in for Cloud Firestore's Transaction and WriteBatch: writes gathered and committed together to the in-memory database.
package com.google.firebase.firestore

/** Reads see the committed data (the database stays locked while the transaction function runs); writes wait for the commit. */
class Transaction internal constructor() {
    internal val writes = mutableListOf<Write>()

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.snapshot()

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes += FirebaseFirestore.updateWrite(documentRef.path, data) }

    fun update(documentRef: DocumentReference, field: String, value: Any?): Transaction =
        update(documentRef, mapOf(field to value))
}

class WriteBatch internal constructor() {
    internal val writes = mutableListOf<Write>()

    fun interface Function {
        fun apply(batch: WriteBatch)
    }

    fun set(documentRef: DocumentReference, data: Any): WriteBatch =
        apply { writes += FirebaseFirestore.setWrite(documentRef.path, data, merge = false) }

    fun update(documentRef: DocumentReference, field: String, value: Any?): WriteBatch =
        apply { writes += FirebaseFirestore.updateWrite(documentRef.path, mapOf(field to value)) }
}
