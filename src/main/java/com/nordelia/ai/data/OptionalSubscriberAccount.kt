package com.nordelia.ai.data

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

object OptionalSubscriberAccount {
    /** تجزئة SHA-256 أحادية الاتجاه بملح عشوائي؛ تُعيد الملح والخلاصة بترميز Base64 وتمسح كلمة المرور من الذاكرة. */
    fun hashPassword(password: CharArray): Pair<String, String> {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val digest = MessageDigest.getInstance("SHA-256").digest(salt + String(password).toByteArray())
        password.fill('\u0000')
        return Base64.encodeToString(salt, Base64.NO_WRAP) to Base64.encodeToString(digest, Base64.NO_WRAP)
    }
}
