/*
 * Walks a launcher APK from network discovery to a finished install on an ADB device, publishing
 * each stage as an InstallState on a StateFlow. startScan looks for ADB hosts, and connectTo opens
 * ADB and fetches the latest launcher version from the server. startInstall downloads the APK to
 * the cache, pushes and installs it, then runs the setup commands. connectTo stores connectedIp
 * and latestVersion, which startInstall reads, so a successful connectTo must come before
 * startInstall; reset clears both.
 */
package com.galnenia.installer.installer

import android.content.Context
import com.galnenia.installer.adb.AdbManager
import com.galnenia.installer.network.ApiClient
import com.galnenia.installer.network.NetworkScanner
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class InstallerOrchestrator(context: Context) {

    private val appContext = context.applicationContext
    val adbManager = AdbManager(appContext)
    private val scanner = NetworkScanner()

    private val _state = MutableStateFlow<InstallState>(InstallState.Idle)
    val state: StateFlow<InstallState> = _state.asStateFlow()

    private var connectedIp: String? = null
    private var latestVersion: ApiClient.LauncherVersion? = null

    suspend fun startScan() {
        // The total starts as NetworkScanner.HOSTS so the UI shows a range before the first
        // progress callback arrives.
        _state.value = InstallState.Scanning(0, NetworkScanner.HOSTS, emptyList())
        val found = mutableListOf<String>()

        // onDeviceFound fills found, and onProgress emits a copy of it, so each published Scanning
        // state keeps its own list. The returned devices list decides the outcome.
        val devices = scanner.scan(
            onProgress = { scanned, total ->
                _state.value = InstallState.Scanning(scanned, total, found.toList())
            },
            onDeviceFound = { device ->
                found.add(device.ip)
            }
        )

        // With zero devices the error has no retry, one device is connected to at once, and two or
        // more are handed to the UI, which then calls connectTo with the chosen ip.
        when {
            devices.isEmpty() -> {
                _state.value = InstallState.Error(
                    "Устройства с ADB не найдены в сети. Убедитесь, что машина подключена к WiFi телефона."
                )
            }
            devices.size == 1 -> {
                connectTo(devices[0].ip)
            }
            else -> {
                _state.value = InstallState.DevicesFound(devices)
            }
        }
    }

    suspend fun connectTo(ip: String) {
        _state.value = InstallState.Connecting(ip)

        val adbResult = adbManager.connect(ip)
        if (adbResult.isFailure) {
            _state.value = InstallState.Error(
                "Не удалось подключиться к $ip: ${adbResult.exceptionOrNull()?.message}",
                canRetry = true
            )
            return
        }

        // This is set only after ADB succeeds, so a failed connect leaves any earlier value in
        // place.
        connectedIp = ip

        val versionResult = ApiClient.getLatestVersion()
        val version = versionResult.getOrNull()
        // This is stored even when it is null, so a failed fetch wipes an older version and a
        // later startInstall stops with an error.
        latestVersion = version
        if (version == null) {
            _state.value = InstallState.Error(
                "Подключение к ГУ успешно, но не удалось получить версию лаунчера с сервера: " +
                (versionResult.exceptionOrNull()?.message ?: "Неизвестная ошибка"),
                canRetry = true
            )
            return
        }

        _state.value = InstallState.Connected(ip, version)
    }

    suspend fun startInstall() {
        val version = latestVersion
        if (version == null) {
            _state.value = InstallState.Error("Нет доступных версий лаунчера на сервере")
            return
        }

        _state.value = InstallState.Downloading(0)
        // Every run writes to this same cache path.
        val apkFile = File(appContext.cacheDir, "launcher.apk")
        val downloadResult = ApiClient.downloadApk(
            version.downloadUrl,
            apkFile
        ) { progress ->
            _state.value = InstallState.Downloading(progress)
        }

        if (downloadResult.isFailure) {
            _state.value = InstallState.Error("Ошибка загрузки: ${downloadResult.exceptionOrNull()?.message}")
            return
        }

        // Push is step 0 and install is step 1. Setup step k is shown as k + 2, so with
        // setupStepsCount 4, totalSteps is 7 and setup steps 0 to 3 appear as 2 to 5.
        val totalSteps = adbManager.setupStepsCount + 3
        _state.value = InstallState.Installing(0, "Передача APK на ГУ", totalSteps)
        val pushResult = adbManager.pushApk(apkFile)
        if (pushResult.isFailure) {
            _state.value = InstallState.Error("Ошибка передачи: ${pushResult.exceptionOrNull()?.message}")
            return
        }

        _state.value = InstallState.Installing(1, "Установка APK", totalSteps)
        val installResult = adbManager.installApk()
        if (installResult.isFailure) {
            _state.value = InstallState.Error("Ошибка установки: ${installResult.exceptionOrNull()?.message}")
            return
        }

        val setupResult = adbManager.runSetupCommands { step, label ->
            _state.value = InstallState.Installing(step + 2, label, totalSteps)
        }

        if (setupResult.isFailure) {
            _state.value = InstallState.Error("Ошибка настройки: ${setupResult.exceptionOrNull()?.message}")
            return
        }

        // Only this success path deletes the APK and disconnects; each early return leaves both as
        // they are.
        apkFile.delete()
        adbManager.disconnect()
        _state.value = InstallState.Done
    }

    /**
     * This disconnects and clears the stored ip and version, so a new connectTo is needed before
     * the next install.
     */
    fun reset() {
        adbManager.disconnect()
        connectedIp = null
        latestVersion = null
        _state.value = InstallState.Idle
    }

    fun getConnectedIp() = connectedIp
    fun getLatestVersion() = latestVersion
}
