/*
 * Holds one channel reading: text value, two timestamp forms, optional unit and sensor name.
 */
package com.example.ts2631_androidapp.comm

data class HistoricoRecord(
    val timestamp: String,
    val longTimestamp: Long,
    val canal: Int,
    val valor: String,
    val unidad: String = "",
    val sensorName: String = ""
)
