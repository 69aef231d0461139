/*
 * Runs an app installer over ADB. One Dadb connection, held in a nullable field, is opened by
 * connect and reused by every later step. Each step checks that connection through
 * requireConnection, runs on Dispatchers.IO and reports errors as a failed Result instead of
 * throwing. Callers are expected to go through connect, pushApk, installApk, runSetupCommands and
 * reboot in that order, because installApk reads the file that pushApk leaves at a fixed device
 * path.
 */
package com.galnenia.installer.adb

import android.content.Context
import dadb.Dadb
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class AdbManager(private val context: Context) {

    private var dadb: Dadb? = null

    companion object {
        private const val LAUNCHER_PKG = "com.galnenia.launcher"
        /**
         * Component name in package/class form, written as the value of the enabled accessibility
         * services setting.
         */
        private const val ACCESSIBILITY_SVC = "$LAUNCHER_PKG/$LAUNCHER_PKG.service.TopOverlayAccessibilityService"
        /**
         * Shared hand-off path: pushApk writes the file here and installApk installs it, then
         * deletes it.
         */
        private const val REMOTE_APK_PATH = "/data/local/tmp/launcher.apk"
    }

    // ── Connection ───────────────────────────────────────────────────────

    suspend fun connect(host: String, port: Int = 5555) = withContext(Dispatchers.IO) {
        // An earlier connection is closed first, and a failed one is closed and cleared.
        disconnect()
        runCatching {
            // The 10-second limit covers loading the key, opening the connection and the probe
            // together. A timeout is caught by runCatching like any other error.
            withTimeout(10_000) {
                val keyPair = AdbKeyStore.getKeyPair(context)
                dadb = Dadb.create(host, port, keyPair)
                // verify connection
                val result = dadb!!.shell("getprop ro.product.brand")
                // An empty reply to the brand property probe counts as an unresponsive device.
                if (result.allOutput.trim().isEmpty()) {
                    throw RuntimeException("Устройство не отвечает")
                }
            }
        }.onFailure { disconnect() }
    }

    /**
     * Only shows that a connection object is held; the link itself is not re-checked.
     */
    val isConnected: Boolean get() = dadb != null

    // ── Steps ────────────────────────────────────────────────────────────

    suspend fun pushApk(localFile: File): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            requireConnection()
            // Mode 420 in decimal is 0644 in octal: the owner can read and write, everyone else
            // can read.
            dadb!!.push(localFile, REMOTE_APK_PATH, mode = 420)
        }
    }

    suspend fun installApk(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            requireConnection()
            val output = dadb!!.shell("pm install -r -g $REMOTE_APK_PATH").allOutput
            // The file is removed before the output is checked, so it is also deleted when the
            // install fails.
            dadb!!.shell("rm $REMOTE_APK_PATH")
            // Success is judged only by the word appearing in the combined output.
            if (!output.contains("Success")) throw RuntimeException("Install failed: $output")
            output
        }
    }

    /**
     * Runs all setup commands in sequence.
     * onStep(index, message) is called before each step for progress UI.
     */
    suspend fun runSetupCommands(onStep: (index: Int, message: String) -> Unit): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                requireConnection()
                val commands = listOf(
                    "settings put global enable_freeform_support 1"
                        to "Freeform-режим",
                    "settings put global force_resizable_activities 1"
                        to "Resizable activities",
                    "pm grant $LAUNCHER_PKG android.permission.SYSTEM_ALERT_WINDOW"
                        to "Overlay-разрешение",
                    "settings put global hidden_api_policy 1"
                        to "Hidden API policy",
                    "settings put global hidden_api_policy_pre_p_apps 1"
                        to "Hidden API (pre-P)",
                    "settings put global hidden_api_policy_p_apps 1"
                        to "Hidden API (P+)",
                    "settings put secure enabled_accessibility_services \"$ACCESSIBILITY_SVC\""
                        to "Accessibility Service",
                    "settings put secure accessibility_enabled 1"
                        to "Accessibility включён",
                )
                // Indices run from 0 to 7. Command output is ignored, so a rejected setting does
                // not stop the sequence; only an exception aborts it.
                commands.forEachIndexed { i, (cmd, label) ->
                    onStep(i, label)
                    dadb!!.shell(cmd)
                }
            }
        }

    suspend fun reboot(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching<Unit> {
            requireConnection()
            dadb!!.shell("reboot")
        }
    }

    fun disconnect() {
        // Errors from close are swallowed, and the field is cleared either way.
        runCatching { dadb?.close() }
        dadb = null
    }
    
    /**
     * Kept in step by hand with the eight entries in runSetupCommands.
     */
    val setupStepsCount = 8 // количество шагов из runSetupCommands

    // ── Helpers ──────────────────────────────────────────────────────────

    private fun requireConnection() {
        // The IllegalStateException is turned into a failed Result by each caller's runCatching.
        check(dadb != null) { "ADB not connected" }
    }
}
