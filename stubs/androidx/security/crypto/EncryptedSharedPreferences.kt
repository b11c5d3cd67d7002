/*
 * Stand-in for security-crypto's EncryptedSharedPreferences, a device part (its keys live in the
 * Android keystore): create hands back the ordinary, unencrypted SharedPreferences of that name.
 */
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences

object EncryptedSharedPreferences {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    fun create(
        context: Context,
        name: String,
        masterKey: MasterKey,
        keyScheme: PrefKeyEncryptionScheme,
        valueScheme: PrefValueEncryptionScheme,
    ): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
}
