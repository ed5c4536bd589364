package com.example.ts2631_androidapp.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "sensor_records",
    indices = [
        Index("timestamp"),
        Index("canal"),
        Index("origen"),
        // Unique constraint prevents duplicate readings from being inserted twice.
        // IGNORE conflict strategy in the DAO will silently discard any row that
        // would violate this constraint.
        Index(value = ["canal", "origen", "timestamp"], unique = true)
    ]
)
/**
 * With id = 0 and autoGenerate, Room assigns the id on insert. Rows that differ only in valor or
 * sensor_name still collide on the unique index, so the first one inserted is kept.
 */
data class SensorRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val canal: Int,
    val origen: String, // "LOCAL" or "UTR"
    @ColumnInfo(name = "sensor_name") val sensorName: String,
    val unidad: String,
    val timestamp: Long, // milliseconds since epoch
    val valor: Float
)
