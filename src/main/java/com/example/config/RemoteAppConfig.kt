package com.example.config

import com.example.viewmodel.MailItem

// Data class to represent the full remote app configuration JSON
data class RemoteAppConfig(
    val updateInfo: RemoteUpdateInfo = RemoteUpdateInfo(),
    val notices: List<MailItem> = emptyList()
)
