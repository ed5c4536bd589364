/*
 * Holds the historic screen's selection (channel numbers, data origin and a from/to time range) in
 * one process-wide object and saves it to private SharedPreferences so it survives restarts.
 * saveSelection writes every field, and restoreSelection reads them back, then marks the data
 * stale so the screen reloads it.
 */
package com.example.ts2631_androidapp.ui

import android.content.Context
import com.example.ts2631_androidapp.util.Prefs
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList

object HistSharedState {
    /**
     * Copy-on-write, so a reader can iterate while another thread replaces the contents.
     */
    val selectedChannels: MutableList<Int> = CopyOnWriteArrayList<Int>()
    
    // Marks whether the shown data is outdated
    @Volatile
    var isDataStale: Boolean = true
    
    @Volatile
    var currentOrigin: DataOrigin = DataOrigin.LOCAL
    
    @Volatile
    var desdeCalendar: Calendar? = null
    
    @Volatile
    var hastaCalendar: Calendar? = null

    fun saveSelection(context: Context) {
        val prefs = context.getSharedPreferences(Prefs.HIST_STATE, Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("selected_channels", selectedChannels.joinToString(","))
            putString("current_origin", currentOrigin.name)
            // A missing calendar is stored as -1 milliseconds.
            putLong("desde_ms", desdeCalendar?.timeInMillis ?: -1L)
            putLong("hasta_ms", hastaCalendar?.timeInMillis ?: -1L)
            apply()
        }
    }

    fun restoreSelection(context: Context) {
        val prefs = context.getSharedPreferences(Prefs.HIST_STATE, Context.MODE_PRIVATE)
        
        // Restore selected channels
        val channelsStr = prefs.getString("selected_channels", "") ?: ""
        selectedChannels.clear()
        // Empty or malformed pieces are dropped, so a stored "" gives an empty list and "1,x,3"
        // gives [1, 3].
        selectedChannels.addAll(channelsStr.split(",").mapNotNull { it.trim().toIntOrNull() })
        
        // Restore origin
        currentOrigin = try {
            DataOrigin.valueOf(prefs.getString("current_origin", DataOrigin.LOCAL.name) ?: DataOrigin.LOCAL.name)
        } catch (e: Exception) {
            DataOrigin.LOCAL
        }
        
        // Restore calendars
        val desdeMs = prefs.getLong("desde_ms", -1L)
        val hastaMs = prefs.getLong("hasta_ms", -1L)
        
        // Only positive values count as set, so both the -1 marker and 0 restore as null.
        desdeCalendar = if (desdeMs > 0) Calendar.getInstance().apply { timeInMillis = desdeMs } else null
        hastaCalendar = if (hastaMs > 0) Calendar.getInstance().apply { timeInMillis = hastaMs } else null
        // The restored selection has not been loaded by this screen yet.
        isDataStale = true
    }

}
