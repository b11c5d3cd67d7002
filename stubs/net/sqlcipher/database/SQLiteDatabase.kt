/*
 * Stand-in for SQLCipher's SQLiteDatabase, a device part: on the JVM there is no native library to
 * load, so loadLibs does nothing.
 */
package net.sqlcipher.database

import android.content.Context

object SQLiteDatabase {
    @JvmStatic fun loadLibs(context: Context) = Unit
}
