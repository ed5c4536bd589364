/*
 * Stores, deletes and reads sensor readings in the `sensor_records` table, with rows keyed by
 * `canal`, `origen` and timestamp. Each write runs as a suspending call through
 * CoroutinesRoom.execute, inside its own begin/setSuccessful/end transaction, so a failure rolls
 * back the whole call. Each one-shot read binds its arguments up front, runs with a cancellation
 * signal, and releases its query once the cursor is closed. getRecordsForChannel instead returns a
 * Flow that reruns the same bound query whenever the table is invalidated, so that query is
 * released only on finalization. The fixed delete statements are compiled once in the constructor
 * and acquired and released around each use.
 */
package com.example.ts2631_androidapp.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements SensorDao over a single RoomDatabase; the adapter and the three shared statements
 * below are built once per instance and reused by every call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SensorDao_Impl implements SensorDao {
  // Source of transactions, cursors and compiled statements for every method here.
  private final RoomDatabase db;

  // Turns SensorRecord objects into executions of the insert statement defined in the constructor.
  private final EntityInsertionAdapter<SensorRecord> insertionAdapterOfSensorRecord;

  // Shared compiled statements must be acquired before binding and released afterwards, so that
  // later calls can reuse them.
  private final SharedSQLiteStatement preparedStmtOfDeleteRecordsForChannel;

  private final SharedSQLiteStatement preparedStmtOfDeleteRecordsOlderThan;

  private final SharedSQLiteStatement preparedStmtOfDeleteAllRecords;

  public SensorDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfSensorRecord = new EntityInsertionAdapter<SensorRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL, so unsaved records do not all insert the literal
        // 0, while a nonzero id is kept as given. OR IGNORE skips any row that breaks a
        // constraint, such as a clashing id, instead of failing the whole batch.
        return "INSERT OR IGNORE INTO `sensor_records` (`id`,`canal`,`origen`,`sensorName`,`unidad`,`timestamp`,`valor`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SensorRecord entity) {
        // Bind positions 1 to 7 follow the column list in createQuery; reordering either side
        // without the other would put values in the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getCanal());
        statement.bindString(3, entity.getOrigen());
        statement.bindString(4, entity.getSensorName());
        statement.bindString(5, entity.getUnidad());
        statement.bindLong(6, entity.getTimestamp());
        // valor is written as a double, but every read here uses getFloat, so values come back
        // with float precision.
        statement.bindDouble(7, entity.getValor());
      }
    };
    this.preparedStmtOfDeleteRecordsForChannel = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // A row is removed only when both `canal` and `origen` match; rows of the same `canal`
        // under another `origen` stay.
        final String _query = "DELETE FROM sensor_records WHERE canal = ? AND origen = ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteRecordsOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The comparison is strict: with cutoffMs = 1000, a row at 999 is deleted and a row at
        // 1000 is kept.
        final String _query = "DELETE FROM sensor_records WHERE timestamp < ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteAllRecords = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM sensor_records";
        return _query;
      }
    };
  }

  @Override
  public Object insertRecords(final List<SensorRecord> records,
      final Continuation<? super Unit> $completion) {
    // Passing true runs the callable on Room's transaction executor and suspends the caller until
    // it finishes.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The whole list goes in one transaction. If any insert throws, endTransaction runs
        // without setTransactionSuccessful and every row from this call is rolled back. An empty
        // list commits nothing.
        db.beginTransaction();
        try {
          insertionAdapterOfSensorRecord.insert(records);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteRecordsForChannel(final int canal, final String origen,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Arguments are bound after acquire and before execution, because the shared statement may
        // have been left holding a previous caller's values.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteRecordsForChannel.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, canal);
        _argIndex = 2;
        _stmt.bindString(_argIndex, origen);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          // Release sits in the outer finally, so the shared statement is handed back even when
          // the transaction or the delete throws.
          preparedStmtOfDeleteRecordsForChannel.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteRecordsOlderThan(final long cutoffMs,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteRecordsOlderThan.acquire();
        int _argIndex = 1;
        // cutoffMs is compared against the stored timestamp in the same unit, so callers must pass
        // it in that unit.
        _stmt.bindLong(_argIndex, cutoffMs);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfDeleteRecordsOlderThan.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAllRecords(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // No arguments are bound; every row in the table is removed in one transaction.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteAllRecords.acquire();
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfDeleteAllRecords.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<SensorRecord>> getRecordsForChannel(final int canal, final String origen,
      final long start, final long end) {
    // BETWEEN includes both ends: start = 100 and end = 200 return rows at 100 and at 200. If
    // start > end, the list is empty. Rows come oldest first.
    final String _sql = "SELECT * FROM sensor_records WHERE canal = ? AND origen = ? AND timestamp BETWEEN ? AND ? ORDER BY timestamp ASC";
    // The 4 is the number of placeholders, and it must match the bind calls below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, canal);
    _argIndex = 2;
    _statement.bindString(_argIndex, origen);
    _argIndex = 3;
    _statement.bindLong(_argIndex, start);
    _argIndex = 4;
    _statement.bindLong(_argIndex, end);
    // false means no transaction is used. The table array makes the Flow rerun call() and emit a
    // fresh list each time `sensor_records` changes, for example after insertRecords or any delete
    // here.
    return CoroutinesRoom.createFlow(db, false, new String[] {"sensor_records"}, new Callable<List<SensorRecord>>() {
      @Override
      @NonNull
      public List<SensorRecord> call() throws Exception {
        // The cursor is closed in the finally, while the query itself stays alive for later
        // reruns.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run, so SELECT * works in any column
          // order; a missing column throws instead of reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCanal = CursorUtil.getColumnIndexOrThrow(_cursor, "canal");
          final int _cursorIndexOfOrigen = CursorUtil.getColumnIndexOrThrow(_cursor, "origen");
          final int _cursorIndexOfSensorName = CursorUtil.getColumnIndexOrThrow(_cursor, "sensorName");
          final int _cursorIndexOfUnidad = CursorUtil.getColumnIndexOrThrow(_cursor, "unidad");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfValor = CursorUtil.getColumnIndexOrThrow(_cursor, "valor");
          // The list is presized to the row count, so filling it needs no regrowth.
          final List<SensorRecord> _result = new ArrayList<SensorRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SensorRecord _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpCanal;
            _tmpCanal = _cursor.getInt(_cursorIndexOfCanal);
            final String _tmpOrigen;
            _tmpOrigen = _cursor.getString(_cursorIndexOfOrigen);
            final String _tmpSensorName;
            _tmpSensorName = _cursor.getString(_cursorIndexOfSensorName);
            final String _tmpUnidad;
            _tmpUnidad = _cursor.getString(_cursorIndexOfUnidad);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final float _tmpValor;
            _tmpValor = _cursor.getFloat(_cursorIndexOfValor);
            // The constructor arguments follow the column order used here: id, canal, origen,
            // sensorName, unidad, timestamp, valor.
            _item = new SensorRecord(_tmpId,_tmpCanal,_tmpOrigen,_tmpSensorName,_tmpUnidad,_tmpTimestamp,_tmpValor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound query is released only when this callable is finalized, because the Flow may
        // run it again at any time until then.
        _statement.release();
      }
    });
  }

  @Override
  public Object getLastRecord(final int canal, final String origen,
      final Continuation<? super SensorRecord> $completion) {
    // DESC with LIMIT 1 keeps only the newest timestamp for the pair; if several rows share that
    // timestamp, SQLite does not fix which one is returned.
    final String _sql = "SELECT * FROM sensor_records WHERE canal = ? AND origen = ? ORDER BY timestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, canal);
    _argIndex = 2;
    _statement.bindString(_argIndex, origen);
    // The signal lets coroutine cancellation abort a query that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read runs outside any transaction.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<SensorRecord>() {
      @Override
      @Nullable
      public SensorRecord call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCanal = CursorUtil.getColumnIndexOrThrow(_cursor, "canal");
          final int _cursorIndexOfOrigen = CursorUtil.getColumnIndexOrThrow(_cursor, "origen");
          final int _cursorIndexOfSensorName = CursorUtil.getColumnIndexOrThrow(_cursor, "sensorName");
          final int _cursorIndexOfUnidad = CursorUtil.getColumnIndexOrThrow(_cursor, "unidad");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfValor = CursorUtil.getColumnIndexOrThrow(_cursor, "valor");
          final SensorRecord _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpCanal;
            _tmpCanal = _cursor.getInt(_cursorIndexOfCanal);
            final String _tmpOrigen;
            _tmpOrigen = _cursor.getString(_cursorIndexOfOrigen);
            final String _tmpSensorName;
            _tmpSensorName = _cursor.getString(_cursorIndexOfSensorName);
            final String _tmpUnidad;
            _tmpUnidad = _cursor.getString(_cursorIndexOfUnidad);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final float _tmpValor;
            _tmpValor = _cursor.getFloat(_cursorIndexOfValor);
            _result = new SensorRecord(_tmpId,_tmpCanal,_tmpOrigen,_tmpSensorName,_tmpUnidad,_tmpTimestamp,_tmpValor);
          } else {
            // If no row has this `canal` and `origen`, the caller receives null rather than an
            // exception.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This query runs only once, so it is released here together with the cursor.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object countRecords(final int canal, final String origen,
      final Continuation<? super Integer> $completion) {
    // COUNT(*) always yields exactly one row, so the else branch below only guards against an
    // empty cursor.
    final String _sql = "SELECT COUNT(*) FROM sensor_records WHERE canal = ? AND origen = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, canal);
    _argIndex = 2;
    _statement.bindString(_argIndex, origen);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 is the only column, the count itself.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object countAllRecords(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM sensor_records";
    // The 0 means the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAvailableChannels(final String origen,
      final Continuation<? super List<ChannelMetadata>> $completion) {
    // DISTINCT works on the whole triple, so one `canal` that appears with two different units
    // gives two entries. With no ORDER BY, the order of the entries is not fixed.
    final String _sql = "SELECT DISTINCT canal, sensorName, unidad FROM sensor_records WHERE origen = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, origen);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ChannelMetadata>>() {
      @Override
      @NonNull
      public List<ChannelMetadata> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<ChannelMetadata> _result = new ArrayList<ChannelMetadata>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChannelMetadata _item;
            final int _tmpCanal;
            // Columns are read by position 0, 1 and 2, matching the SELECT list order, so changing
            // that list means changing these indexes.
            _tmpCanal = _cursor.getInt(0);
            final String _tmpSensorName;
            _tmpSensorName = _cursor.getString(1);
            final String _tmpUnidad;
            _tmpUnidad = _cursor.getString(2);
            _item = new ChannelMetadata(_tmpCanal,_tmpSensorName,_tmpUnidad);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteRecordsByIds(final List<Long> ids,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The SQL is built on each call because the number of placeholders depends on the list
        // size: three ids give "DELETE FROM sensor_records WHERE id IN (?,?,?)".
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM sensor_records WHERE id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The statement is compiled fresh each time, since its text changes with the list size and
        // cannot use a shared statement.
        final SupportSQLiteStatement _stmt = db.compileStatement(_sql);
        int _argIndex = 1;
        // Each Long is unboxed into long, so a null element throws NullPointerException before
        // anything is deleted.
        for (long _item : ids) {
          _stmt.bindLong(_argIndex, _item);
          _argIndex++;
        }
        // Unlike the shared-statement deletes, compiling and binding here happen outside the
        // transaction; only the execution is inside it.
        db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
