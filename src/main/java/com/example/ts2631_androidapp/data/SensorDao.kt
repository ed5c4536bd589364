package com.example.ts2631_androidapp.data

import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Flow queries re-emit whenever sensor_records changes; suspend queries run once. BETWEEN includes
 * both start and end.
 */
@Dao
interface SensorDao {
    // IGNORE discards duplicate rows (same canal + origen + timestamp) silently.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRecords(records: List<SensorRecord>)

    // Fetches only records for a specific channel and origin within a time range
    @Query("SELECT * FROM sensor_records WHERE canal = :canal AND origen = :origen AND timestamp BETWEEN :start AND :end ORDER BY timestamp")
    fun getRecordsForChannel(canal: Int, origen: String, start: Long, end: Long): Flow<List<SensorRecord>>

    // Most recent record for a channel/origin
    @Query("SELECT * FROM sensor_records WHERE canal = :canal AND origen = :origen ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastRecord(canal: Int, origen: String): SensorRecord?

    @Query("DELETE FROM sensor_records")
    suspend fun deleteAllRecords()

    /**
     * DISTINCT is over all three columns, so one canal appears more than once if its sensor_name
     * or unidad differs between rows.
     */
    @Query("SELECT DISTINCT canal, sensor_name, unidad FROM sensor_records WHERE origen = :origen ORDER BY canal")
    suspend fun getAvailableChannels(origen: String): List<ChannelMetadata>

    @Query("SELECT COUNT(*) FROM sensor_records WHERE canal = :canal AND origen = :origen")
    suspend fun countRecords(canal: Int, origen: String): Int

    /**
     * Counts rows of every canal and both origins.
     */
    @Query("SELECT COUNT(*) FROM sensor_records")
    suspend fun countAllRecords(): Int

    // Deletes rows whose timestamp is older than cutoffMs.
    @Query("DELETE FROM sensor_records WHERE timestamp < :cutoffMs")
    suspend fun deleteRecordsOlderThan(cutoffMs: Long)

    // Delete rows by explicit IDs.
    @Query("DELETE FROM sensor_records WHERE id IN (:ids)")
    suspend fun deleteRecordsByIds(ids: List<Long>)

    // Delete all rows for a given channel+origin pair.
    @Query("DELETE FROM sensor_records WHERE canal = :canal AND origen = :origen")
    suspend fun deleteRecordsForChannel(canal: Int, origen: String)

    /**
     * Field names and the ColumnInfo name must match the columns selected in getAvailableChannels
     * for Room to map them.
     */
    data class ChannelMetadata(
        val canal: Int,
        @ColumnInfo(name = "sensor_name") val sensorName: String,
        val unidad: String
    )
}
