/*
 * Declares the journal's database entry point. Callers build it through the companion invoke with
 * a driver and an entries adapter, then reach queries through entryDatabaseQueries and run them in
 * suspending transactions.
 */
package com.drasalia.journal.features.entries.schema

import app.cash.sqldelight.SuspendingTransacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.drasalia.journal.features.entries.schema.schema.getSchema
import com.drasalia.journal.features.entries.schema.schema.newInstance

interface AppDatabase : SuspendingTransacter {
  val entryDatabaseQueries: EntryDatabaseQueries

  companion object {
    /**
     * Passes the class, the driver and the adapter on to newInstance.
     */
    operator fun invoke(
      driver: SqlDriver,
      entriesAdapter: Entries.Adapter,
    ): AppDatabase = newInstance(AppDatabase::class, driver, entriesAdapter)

    /**
     * Fetched again on every read, and its async result type means schema steps must be awaited.
     */
    val Schema: SqlSchema<QueryResult.AsyncValue<Unit>>
      get() = getSchema(AppDatabase::class)
  }
}
