// Stand-in for Cloud Storage for Firebase's upload (com.google.firebase.storage.UploadTask): the Task of a
// copy into the local-disk FirebaseStorage stand-in, delegating to a real play-services-tasks Task.
package com.google.firebase.storage

import android.app.Activity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor

/** An upload; its result is a [TaskSnapshot] naming the reference written. */
class UploadTask internal constructor(private val task: Task<TaskSnapshot>) : Task<UploadTask.TaskSnapshot>() {

    /** The state of a finished upload. */
    class TaskSnapshot internal constructor(val storage: StorageReference)

    override fun isComplete(): Boolean = task.isComplete

    override fun isSuccessful(): Boolean = task.isSuccessful

    override fun isCanceled(): Boolean = task.isCanceled

    override fun getResult(): TaskSnapshot = task.result

    override fun <X : Throwable?> getResult(exceptionType: Class<X>): TaskSnapshot = task.getResult(exceptionType)

    override fun getException(): Exception? = task.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnSuccessListener(listener) }

    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnSuccessListener(executor, listener) }

    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnSuccessListener(activity, listener) }

    override fun addOnFailureListener(listener: OnFailureListener): Task<TaskSnapshot> =
        apply { task.addOnFailureListener(listener) }

    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<TaskSnapshot> =
        apply { task.addOnFailureListener(executor, listener) }

    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): Task<TaskSnapshot> =
        apply { task.addOnFailureListener(activity, listener) }

    /** Used by kotlinx-coroutines' await(). */
    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnCompleteListener(executor) { listener.onComplete(this) } }
}
