package com.galnenia.installer

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.galnenia.installer.installer.InstallState
import com.galnenia.installer.network.ApiClient
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Random
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.HeadUnitStub
import stubs.LauncherServerStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val apk = File.createTempFile("launcher", ".apk")
    private val closeables = mutableListOf<Closeable>()
    private lateinit var server: LauncherServerStub
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        // A zip archive, as an APK is: 120000 bytes of one entry, stored.
        ZipOutputStream(apk.outputStream()).use { zip ->
            val bytes = ByteArray(120_000).also { Random(7).nextBytes(it) }
            zip.putNextEntry(ZipEntry("classes.dex").apply {
                method = ZipEntry.STORED
                size = bytes.size.toLong()
                crc = CRC32().apply { update(bytes) }.value
            })
            zip.write(bytes)
        }
        server = LauncherServerStub("127.0.0.1", 0, apk, "1.4.2", "Новое меню").also { closeables += it }
        System.setProperty("galnenia.api.url", server.url())
        System.setProperty("galnenia.scan.subnet", "127.0.0")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        closeables.forEach { it.close() }
        apk.delete()
    }

    private fun headUnit(ip: String) = HeadUnitStub(ip, 5555, "Teyes").also { closeables += it }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /** Idles the main looper until [done] holds, while the IO work goes on. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out on: ${text(R.id.tvStatus)}" }
            Thread.sleep(20)
        }
    }

    private fun waitForStatus(prefix: String) = waitFor { text(R.id.tvStatus).startsWith(prefix) }

    @Test
    fun opensOnIdle() {
        assertEquals("Подключите телефон к интернету\nи раздайте WiFi на машину", text(R.id.tvStatus))
        assertEquals("Начать", text(R.id.btnAction))
    }

    @Test
    fun scanThatFindsNoHeadUnitEndsInErrorThatCloses() {
        click(R.id.btnAction)
        waitForStatus("⚠ Ошибка")
        assertTrue(text(R.id.tvStatus).contains("Устройства с ADB не найдены"))
        assertEquals("Закрыть", text(R.id.btnAction))
        click(R.id.btnAction)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun oneHeadUnitConnectsByItselfAndInstallsToDone() {
        val unit = headUnit("127.0.0.10")
        click(R.id.btnAction)
        waitForStatus("✓ Соединение установлено!")
        assertEquals("v1.4.2 • 117.3 КБ", text(R.id.tvVersionInfo))
        assertEquals("Новое меню", text(R.id.tvChangelog))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvChangelog).visibility)

        click(R.id.btnAction)
        waitForStatus("✓ Установка завершена!")
        assertEquals(1, unit.installedApks.size)
        assertArrayEquals(apk.readBytes(), unit.installedApks[0])
        assertTrue(unit.files.isEmpty())
        assertEquals(
            listOf(
                "getprop ro.product.brand",
                "push /data/local/tmp/launcher.apk (${apk.length()} bytes)",
                "pm install -r -g /data/local/tmp/launcher.apk",
                "rm /data/local/tmp/launcher.apk"
            ),
            unit.log.take(4)
        )
        assertEquals(8, unit.log.size - 4)
        assertEquals(7, unit.settings.size)
        assertEquals(
            "com.galnenia.launcher/com.galnenia.launcher.service.TopOverlayAccessibilityService",
            unit.settings["secure enabled_accessibility_services"]
        )
        assertEquals(setOf("com.galnenia.launcher android.permission.SYSTEM_ALERT_WINDOW"), unit.grants)
        assertFalse(activity.orchestrator.adbManager.isConnected)

        click(R.id.btnAction)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failingInstallEndsInErrorAndLeavingTheScreenDisconnects() {
        apk.writeText("not an APK")
        val unit = headUnit("127.0.0.10")
        click(R.id.btnAction)
        waitForStatus("✓ Соединение установлено!")
        click(R.id.btnAction)
        waitForStatus("⚠ Ошибка")
        assertTrue(text(R.id.tvStatus).contains("Ошибка установки: Install failed: Failure [INSTALL_PARSE_FAILED_NOT_APK"))
        assertTrue(unit.installedApks.isEmpty())
        assertTrue(unit.files.isEmpty())

        assertTrue(activity.orchestrator.adbManager.isConnected)
        controller.pause().stop().destroy()
        assertFalse(activity.orchestrator.adbManager.isConnected)
    }

    @Test
    fun twoHeadUnitsAreListedAndCancelDuringConnectReturnsToIdle() {
        headUnit("127.0.0.10")
        // A head unit that takes the connection and never answers the handshake.
        val silent = ServerSocket(5555, 50, InetAddress.getByName("127.0.0.11")).also { closeables += it }
        click(R.id.btnAction)
        waitForStatus("Найдено устройств: 2")
        val rows = activity.findViewById<LinearLayout>(R.id.stepsContainer)
        assertEquals(
            listOf("📱 127.0.0.10:5555", "📱 127.0.0.11:5555"),
            (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() }
        )
        assertEquals("Сканировать заново", text(R.id.btnSecondary))

        rows.getChildAt(1).performClick()
        waitForStatus("Подключение к 127.0.0.11...")
        click(R.id.btnSecondary)
        waitFor { activity.orchestrator.state.value == InstallState.Idle }
        assertFalse(activity.orchestrator.adbManager.isConnected)

        // The abandoned connection fails now; that must not replace Idle.
        silent.close()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(InstallState.Idle, activity.orchestrator.state.value)
        assertEquals("Начать", text(R.id.btnAction))
    }

    @Test
    fun connectWhereNothingListensOffersRetry() {
        activity.lifecycleScope.launch { activity.orchestrator.connectTo("127.0.0.12") }
        waitForStatus("⚠ Ошибка")
        assertTrue(text(R.id.tvStatus).contains("Не удалось подключиться к 127.0.0.12"))
        assertEquals("Попробовать снова", text(R.id.btnAction))
    }

    @Test
    fun testApiShowsTheServersVersionOrItsError() {
        val button = activity.findViewById<Button>(R.id.btnSecondary)
        button.performClick()
        waitForStatus("✓ API работает!")
        assertEquals(
            "✓ API работает!\n\nВерсия: 1.4.2\nРазмер: 117.3 КБ\nURL: ${server.url()}/download/launcher.apk",
            text(R.id.tvStatus)
        )

        server.close()
        button.performClick()
        waitForStatus("✖ Ошибка API:")
        assertTrue(text(R.id.tvStatus).startsWith("✖ Ошибка API:\n\nConnectException\n"))
        assertEquals("Тест API", button.text.toString())
        assertTrue(button.isEnabled)
    }

    @Test
    fun downloadWritesTheApkWithRisingPercents() = runBlocking {
        val version = ApiClient.getLatestVersion().getOrThrow()
        val file = File.createTempFile("download", ".apk")
        val percents = mutableListOf<Int>()
        ApiClient.downloadApk(version.downloadUrl, file) { percents += it }.getOrThrow()
        assertArrayEquals(apk.readBytes(), file.readBytes())
        assertTrue(percents.size > 2)
        assertEquals(percents.sorted(), percents)
        assertEquals(100, percents.last())
    }

    @Test
    fun serverFailuresEndInErrorOnInstallAndOnConnect() {
        val unit = headUnit("127.0.0.10")
        click(R.id.btnAction)
        waitForStatus("✓ Соединение установлено!")
        apk.delete()
        click(R.id.btnAction)
        waitForStatus("⚠ Ошибка")
        assertTrue(text(R.id.tvStatus).contains("Ошибка загрузки: HTTP 404"))
        activity.orchestrator.reset()

        server.close()
        waitFor { text(R.id.btnAction) == "Начать" }
        click(R.id.btnAction)
        waitForStatus("⚠ Ошибка")
        assertTrue(text(R.id.tvStatus).contains("не удалось получить версию лаунчера с сервера"))
        assertEquals("Попробовать снова", text(R.id.btnAction))
        click(R.id.btnAction)
        waitFor { text(R.id.btnAction) == "Начать" }
        // Both connections used the key kept in the app's files.
        assertEquals(1, unit.keys.size)
    }
}
