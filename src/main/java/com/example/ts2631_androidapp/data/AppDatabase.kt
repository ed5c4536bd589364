package com.example.ts2631_androidapp.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Any change to SensorRecord's columns or indices needs this version raised and a matching
 * Migration added in getDatabase.
 */
@Database(entities = [SensorRecord::class], version = 3, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun sensorDao(): SensorDao

    companion object {
        /**
         * Volatile so threads reading INSTANCE outside the lock see the value written inside it.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // Migration v2 → v3: add a UNIQUE composite index on (canal, origen, timestamp).
        // Because the index is declared `unique = true`, Room's schema validator checks
        // that it does exist as a unique index after the migration.
        //
        // Note: if duplicate rows already exist in the DB this will fail with a SQLite
        // uniqueness violation. In that case the app must either clean the duplicates
        // first or use fallbackToDestructiveMigration() instead (discards all data).
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                    "`index_sensor_records_canal_origen_timestamp` " +
                    "ON `sensor_records` (`canal`, `origen`, `timestamp`)"
                )
            }
        }

        /**
         * Uses the application context so the singleton does not hold on to an Activity.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "ts2631_database"
                )
                .addMigrations(MIGRATION_2_3)
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
