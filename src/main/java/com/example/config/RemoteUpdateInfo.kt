package com.example.config

// Data class to represent update settings from the remote configuration JSON
data class RemoteUpdateInfo(
    val minVersionCode: Int = 1,
    val latestVersionCode: Int = 1,
    val forceUpdate: Boolean = false,
    val updateTitle: String = "Update Available!",
    val updateMessage: String = "Please install the latest version of Arrow Dash to continue playing.",
    val updateUrl: String = ""
)
