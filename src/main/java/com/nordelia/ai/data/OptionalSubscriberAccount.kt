package com.nordelia.ai.data

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object OptionalSubscriberAccount {
    /** اشتقاق PBKDF2 بـ HMAC-SHA256 و600000 دورة بملح عشوائي؛ تُعيد الملح والخلاصة بترميز Base64 وتمسح كلمة المرور من الذاكرة. */
    fun hashPassword(password: CharArray): Pair<String, String> {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val spec = PBEKeySpec(password, salt, 600_000, 256)
        val digest = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        spec.clearPassword()
        password.fill('\u0000')
        return Base64.encodeToString(salt, Base64.NO_WRAP) to Base64.encodeToString(digest, Base64.NO_WRAP)
    }
}
