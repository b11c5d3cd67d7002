/*
 * Stand-in for security-crypto's MasterKey, a device part (the Android keystore does not load on
 * the JVM): the builder only names the scheme.
 */
package androidx.security.crypto

import android.content.Context

class MasterKey private constructor() {
    enum class KeyScheme { AES256_GCM }

    class Builder(context: Context) {
        fun setKeyScheme(scheme: KeyScheme) = this
        fun build() = MasterKey()
    }
}
