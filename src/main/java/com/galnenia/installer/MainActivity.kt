/*
 * Runs a one-screen installer UI that is driven entirely by the orchestrator's state flow.
 * onCreate wires the buttons and starts collecting orchestrator.state, and every emission goes
 * through updateUI, which hides the dynamic views and then shows the ones the current state needs.
 * The click handlers read orchestrator.state.value at that moment to choose an action: scan,
 * connect, install, reset or finish. Long-running calls are launched in lifecycleScope, and the
 * latest one is kept in currentJob so the secondary button can cancel it. onDestroy disconnects
 * the orchestrator's adb manager.
 */
package com.galnenia.installer

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.galnenia.installer.databinding.ActivityMainBinding
import com.galnenia.installer.installer.InstallState
import com.galnenia.installer.installer.InstallerOrchestrator
import com.galnenia.installer.network.ApiClient
import com.galnenia.installer.network.NetworkScanner
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Assigned in onCreate, so it must be set before any click handler or onDestroy reads it.
     */
    internal lateinit var orchestrator: InstallerOrchestrator
    /**
     * Only the most recently launched job is held; each new launch overwrites the reference
     * without cancelling the previous one, so the cancel in onSecondaryClick reaches only the
     * latest.
     */
    private var currentJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        orchestrator = InstallerOrchestrator(this)

        binding.btnAction.setOnClickListener { onActionClick() }
        binding.btnSecondary.setOnClickListener { onSecondaryClick() }
        // Returning false leaves the long press unconsumed.
        binding.btnSecondary.setOnLongClickListener { false }

        // Collection runs in lifecycleScope, so it stops when the activity is destroyed;
        // collectLatest drops an unfinished render if a newer state arrives.
        lifecycleScope.launch {
            orchestrator.state.collectLatest { state ->
                updateUI(state)
            }
        }
    }

    private fun onActionClick() {
        // The decision uses a snapshot of the state. An empty device list gives null from
        // firstOrNull, so no job starts. States with no branch here, such as Scanning or
        // Downloading, do nothing, and their branches in updateUI also hide this button.
        when (val s = orchestrator.state.value) {
            is InstallState.Idle -> {
                currentJob = lifecycleScope.launch {
                    orchestrator.startScan()
                }
            }
            is InstallState.DevicesFound -> {
                // Connect to the first found device
                s.devices.firstOrNull()?.ip?.let { firstIp ->
                    currentJob = lifecycleScope.launch {
                        orchestrator.connectTo(firstIp)
                    }
                }
            }
            is InstallState.Connected -> {
                currentJob = lifecycleScope.launch {
                    orchestrator.startInstall()
                }
            }
            is InstallState.Error -> {
                // A retryable error only resets and starts no new job; any other closes, as its
                // button says.
                if (s.canRetry) orchestrator.reset() else finish()
            }
            is InstallState.Done -> {
                finish()
            }
            else -> {}
        }
    }

    private fun onSecondaryClick() {
        val s = orchestrator.state.value
        // In Idle the secondary button runs an API check; in every other state it acts as
        // cancel/rescan.
        if (s is InstallState.Idle) {
            // Test API button
            binding.btnSecondary.isEnabled = false
            binding.btnSecondary.text = "Проверяю..."
            lifecycleScope.launch {
                // getLatestVersion returns a Result, so exactly one of onSuccess and onFailure
                // runs.
                val result = ApiClient.getLatestVersion()
                result.onSuccess { v ->
                    binding.tvStatus.text = "✓ API работает!\n\n" +
                            "Версия: ${v.version}\n" +
                            "Размер: ${v.fileSizeHuman}\n" +
                            "URL: ${v.downloadUrl}"
                    binding.btnSecondary.text = "Тест API"
                    binding.btnSecondary.isEnabled = true
                }
                result.onFailure { e ->
                    binding.tvStatus.text = "✖ Ошибка API:\n\n" +
                            "${e::class.simpleName}\n" +
                            "${e.message}"
                    binding.btnSecondary.text = "Тест API"
                    binding.btnSecondary.isEnabled = true
                }
            }
        } else {
            // Coroutine cancellation is cooperative, so the job stops at its next suspension point
            // rather than running on after the reset below.
            currentJob?.cancel()
            orchestrator.reset()
        }
    }

    private fun updateUI(state: InstallState) {
        // Hide all dynamic elements
        binding.progressBar.visibility = View.GONE
        binding.spinnerProgress.visibility = View.GONE
        binding.stepsContainer.visibility = View.GONE
        binding.deviceList.visibility = View.GONE
        binding.cardVersion.visibility = View.GONE
        binding.btnSecondary.visibility = View.GONE

        when (state) {
            is InstallState.Idle -> {
                binding.tvStatus.text = "Подключите телефон к интернету\nи раздайте WiFi на машину"
                binding.btnAction.text = "Начать"
                binding.btnAction.isEnabled = true
                binding.btnAction.visibility = View.VISIBLE
                // INVISIBLE rather than GONE keeps the button's layout space reserved.
                binding.btnSecondary.visibility = View.INVISIBLE
                binding.btnSecondary.text = "Тест API"
            }

            is InstallState.Scanning -> {
                binding.tvStatus.text = "Сканирование сети...\n${state.progress} из ${state.total}"
                if (state.found.isNotEmpty()) {
                    binding.tvStatus.append("\n\nНайдено устройств: ${state.found.size}")
                }
                binding.progressBar.visibility = View.VISIBLE
                // max is set before progress so the new value is not clamped by the old max. With
                // an old max of 100, total 254 and progress 150, setting progress first would
                // clamp it to 100.
                binding.progressBar.max = state.total
                binding.progressBar.progress = state.progress
                binding.btnAction.visibility = View.GONE
            }

            is InstallState.DevicesFound -> {
                binding.tvStatus.text = "Найдено устройств: ${state.devices.size}\nВыберите головное устройство:"
                // The device rows reuse stepsContainer, which showDeviceList makes visible again
                // after the reset above.
                showDeviceList(state.devices)
                binding.btnAction.visibility = View.GONE
                binding.btnSecondary.visibility = View.VISIBLE
                binding.btnSecondary.text = "Сканировать заново"
            }

            is InstallState.Connecting -> {
                binding.tvStatus.text = "Подключение к ${state.ip}..."
                binding.spinnerProgress.visibility = View.VISIBLE
                binding.btnAction.visibility = View.GONE
                binding.btnSecondary.visibility = View.VISIBLE
                binding.btnSecondary.text = "Отмена"
            }

            is InstallState.Connected -> {
                binding.tvStatus.text = "✓ Соединение установлено!\n${state.ip}"
                binding.btnAction.text = "Установить лаунчер"
                binding.btnAction.isEnabled = true
                binding.btnAction.visibility = View.VISIBLE
                binding.btnSecondary.visibility = View.VISIBLE
                binding.btnSecondary.text = "Отмена"

                // Show version info
                state.version?.let { v ->
                    binding.cardVersion.visibility = View.VISIBLE
                    binding.tvVersionInfo.text = "v${v.version} • ${v.fileSizeHuman}"
                    // The changelog view is shown only when the text is non-null and non-blank.
                    if (!v.changelog.isNullOrBlank()) {
                        binding.tvChangelog.text = v.changelog
                        binding.tvChangelog.visibility = View.VISIBLE
                    }
                }
            }

            is InstallState.Downloading -> {
                binding.tvStatus.text = "Скачивание APK... ${state.percent}%"
                binding.progressBar.visibility = View.VISIBLE
                // Downloads always report on a fixed 0–100 scale, unlike scanning, which uses its
                // own total.
                binding.progressBar.max = 100
                binding.progressBar.progress = state.percent
                binding.btnAction.visibility = View.GONE
            }

            is InstallState.Installing -> {
                binding.tvStatus.text = "Установка и настройка..."
                binding.stepsContainer.visibility = View.VISIBLE
                // The container is re-rendered on every Installing emission with the current step
                // index.
                showInstallSteps(state.stepIndex, state.stepLabel, state.totalSteps)
                binding.btnAction.visibility = View.GONE
            }

            is InstallState.Rebooting -> {
                binding.tvStatus.text = "Перезагрузка ГУ..."
                binding.spinnerProgress.visibility = View.VISIBLE
                binding.btnAction.visibility = View.GONE
            }

            is InstallState.Done -> {
                binding.tvStatus.text = "✓ Установка завершена!\n\n" +
                        "Зажмите шайбу громкости на 10 секунд\n" +
                        "для перезагрузки ГУ.\n\n" +
                        "После перезагрузки лаунчер\n" +
                        "запустится автоматически."
                binding.btnAction.text = "Закрыть"
                binding.btnAction.visibility = View.VISIBLE
                binding.btnAction.isEnabled = true
            }

            is InstallState.Error -> {
                binding.tvStatus.text = "⚠ Ошибка\n\n${state.message}"
                // The label matches onActionClick: a retryable error resets, and any other error
                // finishes the activity.
                binding.btnAction.text = if (state.canRetry) "Попробовать снова" else "Закрыть"
                binding.btnAction.visibility = View.VISIBLE
                binding.btnAction.isEnabled = true
            }
        }
    }

    /**
     * The list is rebuilt on each DevicesFound render, so a rescan or repeated emission replaces
     * the rows instead of appending to them.
     */
    private fun showDeviceList(devices: List<NetworkScanner.FoundDevice>) {
        binding.stepsContainer.visibility = View.VISIBLE
        binding.stepsContainer.removeAllViews()
        for (device in devices) {
            val tv = TextView(this).apply {
                text = "📱 ${device.ip}:${device.port}"
                textSize = 16f
                setTextColor(0xFF3B82F6.toInt())
                setPadding(16, 12, 16, 12)
                setBackgroundResource(android.R.drawable.list_selector_background)
                // Each row connects to its own device's ip, which gives a choice other than the
                // first-device default in onActionClick; the new job replaces currentJob.
                setOnClickListener {
                    currentJob = lifecycleScope.launch {
                        orchestrator.connectTo(device.ip)
                    }
                }
            }
            binding.stepsContainer.addView(tv)
        }
    }

    private val stepLabels = mutableListOf<String>()

    private fun showInstallSteps(currentStep: Int, label: String, totalSteps: Int) {
        if (currentStep == 0) stepLabels.clear()
        if (currentStep >= stepLabels.size) stepLabels.add(label)

        binding.stepsContainer.removeAllViews()
        // The rows come from this fixed list of eleven names. take(totalSteps) keeps the first
        // totalSteps of them, a larger count shows all eleven, and a negative count throws
        // IllegalArgumentException.
        val allSteps = listOf(
            "Передача APK на ГУ",
            "Установка APK",
            "Freeform-режим",
            "Resizable activities",
            "Overlay-разрешение",
            "Hidden API policy",
            "Hidden API (pre-P)",
            "Hidden API (P+)",
            "Accessibility Service",
            "Accessibility включён",
            "Перезагрузка"
        ).take(totalSteps)

        allSteps.forEachIndexed { i, label ->
            val tv = TextView(this).apply {
                // With currentStep = 2, rows 0 and 1 get a check mark, row 2 is marked active and
                // later rows are pending; the colour below follows the same three-way comparison.
                val prefix = when {
                    i < currentStep -> "✓"
                    i == currentStep -> "▶"
                    else -> "○"
                }
                text = "$prefix  $label"
                textSize = 14f
                setTextColor(
                    when {
                        i < currentStep -> 0xFF4ADE80.toInt()
                        i == currentStep -> 0xFF3B82F6.toInt()
                        else -> 0xFF555555.toInt()
                    }
                )
                setPadding(0, 6, 0, 6)
            }
            binding.stepsContainer.addView(tv)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDestroy also runs when the activity is recreated for a configuration change, so the
        // connection is dropped then too, and onCreate builds a fresh orchestrator.
        orchestrator.adbManager.disconnect()
    }
}
