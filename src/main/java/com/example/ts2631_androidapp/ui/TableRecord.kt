/*
 * One sensor reading: its id, time, value, unit and sensor name.
 */
package com.example.ts2631_androidapp.ui

data class TableRecord(
    val id: Long,
    val timestamp: Long,
    val value: Float,
    val unit: String,
    val sensorName: String
)
