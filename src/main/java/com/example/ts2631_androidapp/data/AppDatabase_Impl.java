/*
 * Implements the Room database for AppDatabase: createOpenHelper builds the SQLite open helper
 * whose delegate creates, drops, opens and validates the sensor_records schema. createAllTables
 * and onValidateSchema describe the same columns and indices, and they must change together
 * because a migrated database is compared against the second. The invalidation tracker watches
 * sensor_records, clearAllTables empties it inside a transaction, and sensorDao hands out one
 * lazily built SensorDao_Impl per instance.
 */
package com.example.ts2631_androidapp.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database class for AppDatabase, schema version 3: the sensor_records table with the four
 * indices SensorRecord declares. The sensor-name column is `sensorName`, as SensorDao_Impl's SQL
 * writes and reads it. The unique index keeps the name MIGRATION_2_3 creates, so a database
 * migrated from version 2 validates against this schema.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile, so the unlocked read in sensorDao sees an instance fully published by another
  // thread.
  private volatile SensorDao _sensorDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Room compares this schema version with the one stored in the database file to decide whether
    // migrations run.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Every column is NOT NULL and id is the autoincrement key; each type and nullability must
        // match the column map in onValidateSchema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sensor_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `canal` INTEGER NOT NULL, `origen` TEXT NOT NULL, `sensorName` TEXT NOT NULL, `unidad` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `valor` REAL NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sensor_records_timestamp` ON `sensor_records` (`timestamp`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sensor_records_canal` ON `sensor_records` (`canal`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sensor_records_origen` ON `sensor_records` (`origen`)");
        // Same name and columns as MIGRATION_2_3, so both paths end with one identical index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sensor_records_canal_origen_timestamp` ON `sensor_records` (`canal`, `origen`, `timestamp`)");
        // room_master_table stores the identity hash; the same string is passed to RoomOpenHelper
        // below, and Room checks the two when the database opens.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c5d483bf0fdfbed5652890ac59b15fc3')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only sensor_records is dropped; the callbacks are then told that a destructive migration
        // happened.
        db.execSQL("DROP TABLE IF EXISTS `sensor_records`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database is stored and the invalidation tracker set up before the callbacks run, so
        // onOpen callbacks already see a tracked database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Runs after a migration: the table found must equal the one described here, columns and
      // indices included, or Room refuses to open the database.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Column arguments are name, SQL type, not-null and primary-key position: id is at
        // position 1, and the rest are 0 because they are not part of the key.
        final HashMap<String, TableInfo.Column> _columnsSensorRecords = new HashMap<String, TableInfo.Column>(7);
        _columnsSensorRecords.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensorRecords.put("canal", new TableInfo.Column("canal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensorRecords.put("origen", new TableInfo.Column("origen", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensorRecords.put("sensorName", new TableInfo.Column("sensorName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensorRecords.put("unidad", new TableInfo.Column("unidad", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensorRecords.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensorRecords.put("valor", new TableInfo.Column("valor", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSensorRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSensorRecords = new HashSet<TableInfo.Index>(4);
        _indicesSensorRecords.add(new TableInfo.Index("index_sensor_records_timestamp", false, Arrays.asList("timestamp"), Arrays.asList("ASC")));
        _indicesSensorRecords.add(new TableInfo.Index("index_sensor_records_canal", false, Arrays.asList("canal"), Arrays.asList("ASC")));
        _indicesSensorRecords.add(new TableInfo.Index("index_sensor_records_origen", false, Arrays.asList("origen"), Arrays.asList("ASC")));
        // The unique flag is true and every column is ascending, which is what a CREATE INDEX
        // without a direction produces.
        _indicesSensorRecords.add(new TableInfo.Index("index_sensor_records_canal_origen_timestamp", true, Arrays.asList("canal", "origen", "timestamp"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoSensorRecords = new TableInfo("sensor_records", _columnsSensorRecords, _foreignKeysSensorRecords, _indicesSensorRecords);
        // Reads the actual table and its indices from the database for comparison.
        final TableInfo _existingSensorRecords = TableInfo.read(db, "sensor_records");
        // Any difference, including an index name, fails validation, and the message carries both
        // descriptions.
        if (!_infoSensorRecords.equals(_existingSensorRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "sensor_records(com.example.ts2631_androidapp.data.SensorRecord).\n"
                  + " Expected:\n" + _infoSensorRecords + "\n"
                  + " Found:\n" + _existingSensorRecords);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c5d483bf0fdfbed5652890ac59b15fc3");
    // The file name comes from config.name, and the helper itself is made by the configured
    // factory.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, so only writes to sensor_records notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "sensor_records");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `sensor_records`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The finally block runs even when the delete fails; after the checkpoint, VACUUM runs only
      // when no outer transaction is still open, since SQLite cannot VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to the converters that SensorDao_Impl reports it needs.
    _typeConvertersMap.put(SensorDao.class, SensorDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // No automatic migrations: this set and the list below are both empty, so upgrades rely on
    // migrations supplied by hand, such as MIGRATION_2_3.
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // One SensorDao_Impl per database instance, created on first use.
  @Override
  public SensorDao sensorDao() {
    // Fast path without the lock; the second null check inside the lock stops two threads from
    // each creating an instance.
    if (_sensorDao != null) {
      return _sensorDao;
    } else {
      synchronized(this) {
        if(_sensorDao == null) {
          _sensorDao = new SensorDao_Impl(this);
        }
        return _sensorDao;
      }
    }
  }
}
