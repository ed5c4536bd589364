/*
 * Loads stored sensor records for a set of channels, a source and a time range, and publishes them
 * as a StateFlow of channel-to-records pairs for the history screen. All database work runs on the
 * IO dispatcher inside viewModelScope. A load waits for the latest id-based delete to finish, so
 * it does not read back the rows being removed.
 */
package com.example.ts2631_androidapp.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ts2631_androidapp.data.AppDatabase
import com.example.ts2631_androidapp.data.SensorDao
import com.example.ts2631_androidapp.data.SensorRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class HistoricoViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getDatabase(application)
    internal val sensorDao: SensorDao = db.sensorDao()
    /**
     * Each pair is a channel number and that channel's records; the list stays empty until the
     * first load.
     */
    internal val _allData = MutableStateFlow<List<Pair<Int, List<SensorRecord>>>>(emptyList())
    val allData: StateFlow<List<Pair<Int, List<SensorRecord>>>> = _allData
    // A load asked after a delete waits for it, so the deleted rows are not read back.
    private var pendingDelete: Job? = null

    fun loadData(selectedChannels: List<Int>, origen: String, start: Long, end: Long) {
        // The job is read before launching, so this load waits on the delete pending when it was
        // asked, not on one started later.
        val deleting = pendingDelete
        viewModelScope.launch(Dispatchers.IO) {
            deleting?.join()
            // An empty selection clears the published data without querying.
            if (selectedChannels.isEmpty()) {
                _allData.value = emptyList()
                return@launch
            }

            val resultList = mutableListOf<Pair<Int, List<SensorRecord>>>()

            for (canal in selectedChannels) {
                // first() takes a single snapshot of each channel's flow rather than keeping a
                // collector open.
                val recordsForChannel = sensorDao.getRecordsForChannel(canal, origen, start, end).first()
                // Channels with no records in range are left out, so the result can be shorter
                // than selectedChannels.
                if (recordsForChannel.isNotEmpty()) {
                    resultList.add(canal to recordsForChannel)
                }
            }
            _allData.value = resultList
        }
    }

    fun deleteRecordsByIds(ids: List<Long>) {
        pendingDelete = viewModelScope.launch(Dispatchers.IO) {
            sensorDao.deleteRecordsByIds(ids)
        }
    }

    fun deleteAllRecordsForChannel(canal: Int, origen: String) {
        viewModelScope.launch(Dispatchers.IO) {
            sensorDao.deleteRecordsForChannel(canal, origen)
            // The published list is cleared after the delete rather than reloaded.
            _allData.value = emptyList()
        }
    }

    suspend fun getAvailableChannels(origen: String): List<SensorDao.ChannelMetadata> {
        return withContext(Dispatchers.IO) {
            sensorDao.getAvailableChannels(origen)
        }
    }

    fun purgeOldRecords(retentionDays: Int) {
        // Zero or negative retention deletes nothing.
        if (retentionDays <= 0) return
        viewModelScope.launch(Dispatchers.IO) {
            val currentTime = System.currentTimeMillis()
            // Example: 7 days gives 7 × 86,400,000 = 604,800,000 ms before now; the 24L keeps the
            // product a Long.
            val cutoffTimeMs = currentTime - (retentionDays * 24L * 60 * 60 * 1000)
            sensorDao.deleteRecordsOlderThan(cutoffTimeMs)
        }
    }

    suspend fun getTotalRecordCount(): Int = withContext(Dispatchers.IO) {
        sensorDao.countAllRecords()
    }
}
