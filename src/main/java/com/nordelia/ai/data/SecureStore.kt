/*
 * Keeps the app's settings in encrypted shared preferences, with names encrypted by AES256-SIV and
 * values by AES256-GCM under a master key. Every setter writes through apply(), so the store
 * updates at once and the disk write happens later.
 */
package com.nordelia.ai.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

class SecureStore(context: Context) {
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "nordelia_secure_settings",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    /**
     * An unset key reads as an empty string, and the setter trims whitespace before storing.
     */
    var apiKey: String
        get() = preferences.getString(KEY_API, "").orEmpty()
        set(value) = preferences.edit().putString(KEY_API, value.trim()).apply()
    var provider: String
        get() = preferences.getString(KEY_PROVIDER, "gemini").orEmpty()
        set(value) = preferences.edit().putString(KEY_PROVIDER, value).apply()

    fun wakeEnabled(): Boolean = preferences.getBoolean(KEY_WAKE, false)
    fun setWakeEnabled(value: Boolean) = preferences.edit().putBoolean(KEY_WAKE, value).apply()

    fun bubbleEnabled(): Boolean = preferences.getBoolean(KEY_BUBBLE, false)
    fun setBubbleEnabled(value: Boolean) = preferences.edit().putBoolean(KEY_BUBBLE, value).apply()

    fun databasePassphrase(): ByteArray {
        val current = preferences.getString(KEY_DB, null)
        if (current != null) return current.toByteArray(Charsets.UTF_8)
        // Made only on the first call, from two random UUIDs joined together, then stored, so
        // every later call returns the same bytes. This keeps a database encrypted with this
        // passphrase openable across restarts.
        val generated = "${UUID.randomUUID()}${UUID.randomUUID()}"
        preferences.edit().putString(KEY_DB, generated).apply()
        return generated.toByteArray(Charsets.UTF_8)
    }

    companion object {
        private const val KEY_API = "api_key"
        private const val KEY_PROVIDER = "provider"
        private const val KEY_WAKE = "wake_enabled"
        private const val KEY_BUBBLE = "bubble_enabled"
        private const val KEY_DB = "chat_db_passphrase"
    }
}
