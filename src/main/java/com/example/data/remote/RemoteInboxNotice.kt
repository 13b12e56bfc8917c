/*
 * One inbox message, carrying a short preview beside the full body and a string timestamp.
 */
package com.example.data.remote

data class RemoteInboxNotice(
    val id: Int,
    val title: String,
    val sender: String,
    val preview: String,
    val body: String,
    val timestamp: String
)
