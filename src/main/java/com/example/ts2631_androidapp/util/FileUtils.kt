/*
 * Picks the directory for history files from a saved storage setting, falling back to internal
 * storage when external storage is unavailable.
 */
package com.example.ts2631_androidapp.util

import android.content.Context

object FileUtils {
    
    fun getHistFilesDir(context: Context): java.io.File {
        val prefs = context.getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE)
        // If the setting was never saved, internal storage is used.
        val isExternal = prefs.getBoolean("storage_external", false)
        
        return if (isExternal) {
            // getExternalFilesDir can return null, for example when storage is not mounted, so
            // filesDir is used instead.
            context.getExternalFilesDir(null) ?: context.filesDir
        } else {
            context.filesDir
        }
    }
}
