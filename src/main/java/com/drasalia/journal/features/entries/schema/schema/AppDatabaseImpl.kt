/*
 * Backs the AppDatabase interface: the private implementation hands one driver and one Entries
 * adapter to its queries, and its Schema object builds the entries table at version 1. getSchema
 * returns that schema and newInstance builds a new implementation from a driver and adapter.
 */
package com.drasalia.journal.features.entries.schema.schema

import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.drasalia.journal.features.entries.schema.AppDatabase
import com.drasalia.journal.features.entries.schema.Entries
import com.drasalia.journal.features.entries.schema.EntryDatabaseQueries
import kotlin.reflect.KClass

internal fun getSchema(kClass: KClass<AppDatabase>): SqlSchema<QueryResult.AsyncValue<Unit>> =
    AppDatabaseImpl.Schema

internal fun newInstance(
  kClass: KClass<AppDatabase>,
  driver: SqlDriver,
  entriesAdapter: Entries.Adapter,
): AppDatabase = AppDatabaseImpl(driver, entriesAdapter)

private class AppDatabaseImpl(
  driver: SqlDriver,
  entriesAdapter: Entries.Adapter,
) : SuspendingTransacterImpl(driver), AppDatabase {
  // The queries run on the same driver the transacter wraps, so their writes join any transaction
  // opened on this database and roll back with it.
  override val entryDatabaseQueries: EntryDatabaseQueries = EntryDatabaseQueries(driver,
      entriesAdapter)

  public object Schema : SqlSchema<QueryResult.AsyncValue<Unit>> {
    override val version: Long
      get() = 1

    /**
     * id is the primary key, so INSERT OR REPLACE overwrites an entry stored again with its id.
     */
    override fun create(driver: SqlDriver): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
      // Only id, user_id and created_at are NOT NULL. The two mood list columns are plain TEXT
      // filled through the caller's adapter, and a null deleted_at marks a live entry. The
      // trailing 0 is the number of bound parameters.
      driver.execute(null, """
          |CREATE TABLE entries (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    user_id TEXT NOT NULL,
          |    title TEXT,
          |    body TEXT,
          |    mood_value INTEGER,
          |    mood_emotions TEXT,
          |    mood_influences TEXT,
          |    created_at TEXT NOT NULL,
          |    updated_at TEXT,
          |    deleted_at TEXT
          |)
          """.trimMargin(), 0).await()
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
    }
  }
}
