// Stand-in for Google Play services' Task (not served here): finished when made, with a result or
// an exception; the listeners added are called at once.
package com.google.android.gms.tasks

class Task<T> private constructor(private val result: T?, private val exception: Exception?) {
    fun interface OnSuccessListener<T> {
        fun onSuccess(result: T?)
    }

    fun interface OnFailureListener {
        fun onFailure(e: Exception)
    }

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        if (exception == null) listener.onSuccess(result)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { listener.onFailure(it) }
        return this
    }

    companion object {
        @JvmStatic
        fun <T> success(result: T?): Task<T> = Task(result, null)
    }
}
