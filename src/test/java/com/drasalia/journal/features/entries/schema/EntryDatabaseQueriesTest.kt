/*
 * Checks the entry queries against a fresh in-memory database per test: table shape, replace on
 * insert, filtering by owner and deletion, ordering, full-row updates, null lists, change
 * listeners and transactions. A counting adapter joins lists with a pipe, so tests can tell
 * whether the adapter ran at all.
 */
package com.drasalia.journal.features.entries.schema

import app.cash.sqldelight.ColumnAdapter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class EntryDatabaseQueriesTest {
  /**
   * Raised on each encode and decode, so a test can prove that null lists bypass the adapter.
   */
  private var adapterCalls = 0
  private val adapter = object : ColumnAdapter<List<String>, String> {
    override fun decode(databaseValue: String): List<String> =
        databaseValue.split("|").also { adapterCalls++ }
    override fun encode(value: List<String>): String = value.joinToString("|").also { adapterCalls++ }
  }
  private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
  private val database = AppDatabase(driver, Entries.Adapter(adapter, adapter))
  private val queries = database.entryDatabaseQueries

  init {
    // JUnit creates a new instance for each test method, so each test starts here with a new empty
    // table.
    runBlocking { AppDatabase.Schema.create(driver).await() }
  }

  @AfterEach fun close() = driver.close()

  /**
   * Every text column is derived from the id, giving distinct, predictable rows; only the user and
   * creation time vary.
   */
  private fun entry(id: String, user: String = "ana", created: String = "2026-12-01") =
      Entries(id, user, "t-$id", "b-$id", 3, listOf("calm", "glad"), listOf("sleep"), created,
          null, null)

  /**
   * Passing ::Entries maps rows into Entries so results compare directly with entry(); without a
   * mapper getEntryById yields GetEntryById rows instead.
   */
  private fun entriesOf(user: String) = queries.getEntries(user, ::Entries).executeAsList()

  private fun stored(id: String, user: String = "ana") =
      queries.getEntryById(id, user, ::Entries).executeAsOneOrNull()

  @Test fun schemaCreatesEntriesWithItsTenColumns() {
    val columns = driver.executeQuery(null, "PRAGMA table_info(entries)", { cursor ->
      QueryResult.Value(buildList { while (cursor.next().value) add(cursor.getString(1)!!) })
    }, 0).value
    assertEquals(listOf("id", "user_id", "title", "body", "mood_value", "mood_emotions",
        "mood_influences", "created_at", "updated_at", "deleted_at"), columns)
  }

  @Test fun openedDatabaseReadsThroughTheCallersAdapter() = runBlocking {
    queries.insertEntry(entry("e1"))
    assertEquals(GetEntryById("e1", "ana", "t-e1", "b-e1", 3, listOf("calm", "glad"),
        listOf("sleep"), "2026-12-01", null, null), queries.getEntryById("e1", "ana").executeAsOne())
  }

  /**
   * Insert reports one changed row even when it replaces, and the listing then holds only the
   * replacement with its nulls.
   */
  @Test fun storingTheSameIdAgainOverwritesIt() = runBlocking {
    assertEquals(1L, queries.insertEntry(entry("e1")))
    val again = entry("e1").copy(title = null, mood_value = null, mood_emotions = listOf("sad"))
    assertEquals(1L, queries.insertEntry(again))
    assertEquals(listOf(again), entriesOf("ana"))
  }

  @Test fun listingShowsTheUsersLiveEntriesNewestFirst() = runBlocking {
    queries.insertEntry(entry("old", created = "2026-12-01"))
    queries.insertEntry(entry("new", created = "2026-12-03"))
    queries.insertEntry(entry("mid", created = "2026-12-02"))
    queries.insertEntry(entry("ben's", user = "ben"))
    queries.insertEntry(entry("gone").copy(deleted_at = "2026-12-04"))
    // Creation times are inserted out of order, so the expected order proves sorting newest first;
    // the other user's row and the soft-deleted row are left out.
    assertEquals(listOf("new", "mid", "old"), queries.getEntries("ana").executeAsList().map { it.id })
  }

  @Test fun fetchingFindsOnlyTheOwnersLiveEntry() = runBlocking {
    queries.insertEntry(entry("e1"))
    queries.insertEntry(entry("gone").copy(deleted_at = "2026-12-04"))
    assertEquals(entry("e1"), stored("e1"))
    assertNull(stored("e1", user = "ben"))
    assertNull(stored("gone"))
  }

  @Test fun updateOverwritesEveryColumnAndSoftDeleteHidesTheEntry() = runBlocking {
    queries.insertEntry(entry("e1"))
    // title, mood_value and influences are written as null while created_at is kept, showing that
    // update sets every listed column instead of skipping nulls.
    assertEquals(1L, queries.updateEntry(null, "new", "ana", null, listOf("x"), null, "2026-12-05",
        null, "e1"))
    assertEquals(Entries("e1", "ana", null, "new", null, listOf("x"), null, "2026-12-01",
        "2026-12-05", null), stored("e1"))
    assertEquals(1L, queries.updateEntry(null, "new", "ana", null, null, null, "2026-12-06",
        "2026-12-06", "e1"))
    assertNull(stored("e1"))
    assertEquals(emptyList<Entries>(), entriesOf("ana"))
    // An unknown id matches nothing, so the update changes zero rows.
    assertEquals(0L, queries.updateEntry(null, null, "ana", null, null, null, null, null, "none"))
  }

  @Test fun nullListsStayNullAndNeverReachTheAdapter() = runBlocking {
    queries.insertEntry(entry("e1").copy(mood_emotions = null, mood_influences = null))
    assertEquals(entry("e1").copy(mood_emotions = null, mood_influences = null), stored("e1"))
    assertEquals(0, adapterCalls)
  }

  @Test fun listenersOfBothReadsAreToldAfterEachWrite() = runBlocking {
    val told = IntArray(2)
    // A listener sits on each read; one insert and then one update must each notify both queries
    // once.
    queries.getEntries("ana").addListener { told[0]++ }
    queries.getEntryById("e1", "ana").addListener { told[1]++ }
    queries.insertEntry(entry("e1"))
    assertEquals(listOf(1, 1), told.toList())
    queries.updateEntry(null, null, "ana", null, null, null, null, null, "e1")
    assertEquals(listOf(2, 2), told.toList())
  }

  @Test fun transactionKeepsItsWritesOrDropsThemOnRollback() = runBlocking {
    database.transaction { queries.insertEntry(entry("kept")) }
    database.transaction {
      queries.insertEntry(entry("dropped"))
      // rollback() leaves the block and discards its insert, so only the row from the first
      // transaction remains.
      rollback()
    }
    assertEquals(listOf("kept"), entriesOf("ana").map { it.id })
  }
}
