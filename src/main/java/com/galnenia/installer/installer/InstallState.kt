package com.galnenia.installer.installer

import com.galnenia.installer.network.ApiClient
import com.galnenia.installer.network.NetworkScanner

sealed class InstallState {
    object Idle : InstallState()
    data class Scanning(val progress: Int, val total: Int, val found: List<String>) : InstallState()
    data class DevicesFound(val devices: List<NetworkScanner.FoundDevice>) : InstallState()
    data class Connecting(val ip: String) : InstallState()
    data class Connected(val ip: String, val version: ApiClient.LauncherVersion?) : InstallState()
    data class Downloading(val percent: Int) : InstallState()
    data class Installing(val stepIndex: Int, val stepLabel: String, val totalSteps: Int) : InstallState()
    object Rebooting : InstallState()
    object Done : InstallState()
    data class Error(val message: String, val canRetry: Boolean = false) : InstallState()
}
