/*
 * Stand-in for Google Play services' Task (not served): a task that is already complete, with its
 * failure if it had one.
 */
package com.google.android.gms.tasks

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T>(val exception: Exception? = null) {
    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply { exception?.let(listener::onFailure) }
}
