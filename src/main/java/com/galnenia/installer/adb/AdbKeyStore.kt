package com.galnenia.installer.adb

import android.content.Context
import dadb.AdbKeyPair
import java.io.File

object AdbKeyStore {

    /**
     * The key is generated once into the app's private files and read back after that, so the
     * head unit always sees the same key and asks to trust it only once.
     */
    fun getKeyPair(context: Context): AdbKeyPair {
        val privateKey = File(context.filesDir, "adbkey")
        val publicKey = File(context.filesDir, "adbkey.pub")
        if (!privateKey.exists() || !publicKey.exists()) AdbKeyPair.generate(privateKey, publicKey)
        return AdbKeyPair.read(privateKey, publicKey)
    }
}
