package com.galnenia.installer.network

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiClient {

    /** The launcher server. Runs and tests here point it at the stand-in in stubs/. */
    private val baseUrl: String
        get() = System.getProperty("galnenia.api.url", "https://api.galnenia.com").trimEnd('/')

    data class LauncherVersion(
        val version: String,
        val fileSize: Long,
        val downloadUrl: String,
        val changelog: String?
    ) {
        val fileSizeHuman: String
            get() = when {
                fileSize >= 1024 * 1024 -> String.format(Locale.US, "%.1f МБ", fileSize / (1024.0 * 1024))
                fileSize >= 1024 -> String.format(Locale.US, "%.1f КБ", fileSize / 1024.0)
                else -> "$fileSize Б"
            }
    }

    suspend fun getLatestVersion(): Result<LauncherVersion> = withContext(Dispatchers.IO) {
        runCatching {
            val json = JSONObject(open("$baseUrl/api/launcher/latest").inputStream.bufferedReader().use { it.readText() })
            LauncherVersion(
                version = json.getString("version"),
                fileSize = json.getLong("fileSize"),
                downloadUrl = json.getString("downloadUrl"),
                changelog = if (json.isNull("changelog")) null else json.getString("changelog")
            )
        }
    }

    /** Writes the APK to [file], reporting whole percents as they change, ending at 100. */
    suspend fun downloadApk(url: String, file: File, onProgress: (Int) -> Unit): Result<File> =
        withContext(Dispatchers.IO) {
            runCatching {
                val connection = open(url)
                val total = connection.contentLengthLong
                var received = 0L
                var lastPercent = -1
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            received += n
                            val percent = if (total > 0) (received * 100 / total).toInt() else 0
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(percent)
                            }
                        }
                    }
                }
                if (lastPercent != 100) onProgress(100)
                file
            }
        }

    private fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.disconnect()
            throw IOException("HTTP $code ${connection.responseMessage.orEmpty()} ($url)")
        }
        return connection
    }
}
