/*
 * Runs the entry queries end to end against an in-memory SQLite database. It creates the table,
 * then opens the database with a comma-joining adapter for both list columns. It then inserts,
 * reads, edits and soft-deletes entries, printing each result.
 */
package com.drasalia.journal.features.entries.schema

import app.cash.sqldelight.ColumnAdapter
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import kotlinx.coroutines.runBlocking

/** The caller's part: a driver, the schema, and an adapter that stores each list as one string. */
object CommaListAdapter : ColumnAdapter<List<String>, String> {
  override fun decode(databaseValue: String): List<String> = databaseValue.split(",")
  override fun encode(value: List<String>): String = value.joinToString(",")
}

fun main() = runBlocking {
  val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
  // The table has to exist before any query runs; create returns an async value, so it is awaited
  // inside runBlocking.
  AppDatabase.Schema.create(driver).await()
  val queries = AppDatabase(driver, Entries.Adapter(CommaListAdapter, CommaListAdapter))
      .entryDatabaseQueries

  queries.insertEntry(Entries("e1", "ana", "Monday", "Long walk", 4, listOf("calm", "glad"),
      listOf("weather"), "2026-12-14T08:00", null, null))
  queries.insertEntry(Entries("e2", "ana", "Tuesday", "Hard day", 2, listOf("tired"),
      listOf("work", "sleep"), "2026-12-15T21:30", null, null))
  // A row for a second user with null lists; it never appears in the first user's listings below.
  queries.insertEntry(Entries("e3", "ben", "Notes", null, null, null, null, "2026-12-15T10:00",
      null, null))

  println("ana's entries:")
  queries.getEntries("ana").executeAsList().forEach { println("  $it") }
  println("e1: ${queries.getEntryById("e1", "ana").executeAsOneOrNull()}")

  val updated = queries.updateEntry("Monday", "Long walk by the sea", "ana", 5, listOf("calm"),
      listOf("weather", "sea"), "2026-12-16T09:00", null, "e1")
  println("updated $updated row(s): ${queries.getEntryById("e1", "ana").executeAsOneOrNull()}")

  // Soft delete is an ordinary update that sets deleted_at; the row stays stored but both reads
  // skip it, so the listing that follows holds only e1.
  val deleted = queries.updateEntry("Tuesday", "Hard day", "ana", 2, listOf("tired"),
      listOf("work", "sleep"), "2026-12-16T09:05", "2026-12-16T09:05", "e2")
  println("soft-deleted $deleted row(s); ana's entries now:")
  queries.getEntries("ana").executeAsList().forEach { println("  $it") }
  driver.close()
}
