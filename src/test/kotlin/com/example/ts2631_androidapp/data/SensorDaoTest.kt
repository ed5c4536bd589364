/*
 * Runs SensorDao against the app's Room database under Robolectric. The tests check inserts that
 * ignore duplicates, inclusive time-range queries returned in timestamp order, the channel list
 * for each origin, and three kinds of delete. Suspend calls run inside runBlocking, and Flow
 * queries are read once with first(), so each assertion sees a single snapshot.
 */
package com.example.ts2631_androidapp.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SensorDaoTest {

    private lateinit var dao: SensorDao

    /**
     * The name and unit follow from the canal, so the ChannelMetadata expected for channel n is
     * (n, "Sn", "un").
     */
    private fun rec(canal: Int, ts: Long, valor: Float = 1f, origen: String = "LOCAL") =
        SensorRecord(canal = canal, origen = origen, sensorName = "S$canal", unidad = "u$canal",
            timestamp = ts, valor = valor)

    @Before
    fun setUp() = runBlocking {
        // Room keeps one database per JVM; start each test from an empty table.
        dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).sensorDao()
        dao.deleteAllRecords()
    }

    @Test
    fun insertIgnoresDuplicatesAndQueriesInOrder() = runBlocking {
        // Channel 1 LOCAL rows are inserted out of timestamp order. The UTR row at 2000 differs
        // from a LOCAL row only by origen, so it is not a duplicate.
        dao.insertRecords(listOf(rec(1, 3000, 3f), rec(1, 1000, 1f), rec(1, 2000, 2f), rec(1, 4000),
            rec(2, 2000), rec(1, 2000, origen = "UTR")))
        // Same canal + origen + timestamp: the first row stays.
        dao.insertRecords(listOf(rec(1, 2000, 99f)))
        // Still 6: the 99f row was dropped, not added and not used to replace the first.
        assertEquals(6, dao.countAllRecords())

        // Both ends of the range are inclusive: 1000 and 3000 are returned and 4000 is not, in
        // ascending order even though 3000 was inserted first.
        val rows = dao.getRecordsForChannel(1, "LOCAL", 1000, 3000).first()
        assertEquals(listOf(1000L, 2000L, 3000L), rows.map { it.timestamp })
        assertEquals(listOf(1f, 2f, 3f), rows.map { it.valor })

        // The channel list is sorted before comparing, since the DAO's order is not part of the
        // check.
        assertEquals(
            listOf(SensorDao.ChannelMetadata(1, "S1", "u1"), SensorDao.ChannelMetadata(2, "S2", "u2")),
            dao.getAvailableChannels("LOCAL").sortedBy { it.canal })
        // The only UTR row is on channel 1, so the UTR list holds only that channel.
        assertEquals(listOf(1), dao.getAvailableChannels("UTR").map { it.canal })
    }

    @Test
    fun deletesByIdsChannelAndAge() = runBlocking {
        dao.insertRecords(listOf(rec(1, 1000), rec(1, 2000), rec(1, 3000), rec(1, 3000, origen = "UTR"),
            rec(2, 1000), rec(2, 5000)))
        // Picks the LOCAL channel 1 rows at 1000 and 2000 to delete by id.
        val ids = dao.getRecordsForChannel(1, "LOCAL", 0, 2000).first().map { it.id }
        dao.deleteRecordsByIds(ids)
        // 3000 is the only LOCAL channel 1 row left; the total drops from 6 to 4.
        assertEquals(1, dao.countRecords(1, "LOCAL"))
        assertEquals(4, dao.countAllRecords())

        // Deleting a channel is limited to its origin, so the UTR row on channel 1 survives.
        dao.deleteRecordsForChannel(1, "LOCAL")
        assertEquals(0, dao.countRecords(1, "LOCAL"))
        assertEquals(1, dao.countRecords(1, "UTR"))

        // Strictly older than the cutoff: the row at 3000 stays.
        dao.deleteRecordsOlderThan(3000)
        assertEquals(1, dao.countRecords(1, "UTR"))
        // Channel 2's row at 1000 is gone and its row at 5000 is kept.
        assertEquals(listOf(5000L), dao.getRecordsForChannel(2, "LOCAL", 0, 9999).first().map { it.timestamp })
    }
}
