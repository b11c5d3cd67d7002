/*
 * Builds the app's shared objects once at process start: a secure store, then the encrypted
 * database, the Gemini client and the memory store, each handed what it needs. Before that it sets
 * the per-app locale if none has been chosen, and any failure there is swallowed so startup goes
 * on.
 */
package com.nordelia.ai

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.nordelia.ai.data.ChatDatabase
import com.nordelia.ai.data.GeminiClient
import com.nordelia.ai.data.MemoryStore
import com.nordelia.ai.data.SecureStore
import com.nordelia.ai.util.Diag

/**
 * Application class — builds the manual dependency container once.
 */
class NordeliaApplication : Application() {

    lateinit var secureStore: SecureStore
        private set
    lateinit var database: ChatDatabase
        private set
    lateinit var gemini: GeminiClient
        private set
    lateinit var memory: MemoryStore
        private set

    override fun onCreate() {
        super.onCreate()
        // Default the per-app locale to Arabic (Egyptian) when none has been chosen.
        runCatching {
            if (AppCompatDelegate.getApplicationLocales().isEmpty) {
                AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.forLanguageTags("ar-EG")
                )
            }
        }
        Diag.init(this)
        // Built first because both the database and the client take it; the memory store comes
        // last because it takes both of them.
        secureStore = SecureStore(this)
        database = ChatDatabase.get(this, secureStore)
        gemini = GeminiClient(secureStore)
        memory = MemoryStore(database, gemini)
    }
}
