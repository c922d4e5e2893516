// Stand-in for Google Play services' Tasks API: every Task here is complete when it is made, so
// listeners run at once and await never needs the main looper.
package com.google.android.gms.tasks

import android.app.Activity
import java.util.concurrent.ExecutionException

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

open class Task<T> internal constructor(internal val value: T?, val exception: Exception?) {
    val isSuccessful: Boolean
        get() = exception == null

    /** The result; throws the failure itself when it is an [type], else wrapped. */
    fun <X : Throwable> getResult(type: Class<X>): T? {
        if (exception != null) throw if (type.isInstance(exception)) type.cast(exception) else RuntimeException(exception)
        return value
    }

    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}

object Tasks {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> await(task: Task<T>): T {
        if (task.exception != null) throw ExecutionException(task.exception)
        return task.value as T
    }
}
