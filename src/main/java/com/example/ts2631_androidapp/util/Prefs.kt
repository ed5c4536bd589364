package com.example.ts2631_androidapp.util

/**
 * Names of SharedPreferences files. FileUtils reads the storage setting from FILE.
 */
object Prefs {
    const val FILE = "TS2631_Prefs"
    const val ESCALAS = "TS2631_Escalas"
    const val HIST_STATE = "TS2631_HistState"
}
