// Stand-in for the Cloud Firestore KTX extensions (com.google.firebase.firestore.ktx): Firebase.firestore and Query.snapshots().
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** `Firebase.firestore` (com.google.firebase.ktx.Firebase): the process's single database. */
val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()

/** The query's results as a flow: the current ones at once, then each change; a listener error closes the flow. */
fun Query.snapshots(): Flow<QuerySnapshot> = callbackFlow {
    val registration = addSnapshotListener { snapshot, error ->
        if (error != null) close(error) else if (snapshot != null) trySend(snapshot)
    }
    awaitClose { registration.remove() }
}
