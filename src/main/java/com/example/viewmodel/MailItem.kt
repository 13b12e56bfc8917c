/*
 * Holds one inbox message, which starts unread unless isRead is given.
 */
package com.example.viewmodel

data class MailItem(
    val id: Int,
    val title: String,
    val sender: String,
    val preview: String,
    val fullBody: String,
    val timestamp: String,
    val isRead: Boolean = false
)
