/*
 * Maps rows of the entries table to Kotlin values and writes them back through a suspending
 * SQLDelight driver. Each read builds a Query object that binds its parameters and runs its SELECT
 * only when executed, turning each cursor row into caller-chosen values through a mapper. The
 * write methods await the driver and then notify the "entries" table. That notification makes any
 * read Query with a listener on that table re-run, so the reads and writes must keep using the
 * same table key.
 */
package com.drasalia.journal.features.entries.schema

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * entriesAdapter converts the two mood list columns between List<String> and the stored text, both
 * when reading and when binding.
 */
public class EntryDatabaseQueries(
  driver: SqlDriver,
  private val entriesAdapter: Entries.Adapter,
) : SuspendingTransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 9 follow the SELECT column order in GetEntriesQuery, so reordering either
   * one without the other would swap fields. The !! on id, user_id and created_at throws if the
   * database holds NULL there; the query's created_at IS NOT NULL filter keeps that column from
   * being null.
   */
  public fun <T : Any> getEntries(user_id: String, mapper: (
    id: String,
    user_id: String,
    title: String?,
    body: String?,
    mood_value: Long?,
    mood_emotions: List<String>?,
    mood_influences: List<String>?,
    created_at: String,
    updated_at: String?,
    deleted_at: String?,
  ) -> T): Query<T> = GetEntriesQuery(user_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5)?.let { entriesAdapter.mood_emotionsAdapter.decode(it) },
      cursor.getString(6)?.let { entriesAdapter.mood_influencesAdapter.decode(it) },
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9)
    )
  }

  /**
   * Wraps each row in GetEntries by passing a constructor-shaped mapper to the generic overload.
   */
  public fun getEntries(user_id: String): Query<GetEntries> = getEntries(user_id) { id, user_id_,
      title, body, mood_value, mood_emotions, mood_influences, created_at, updated_at, deleted_at
    ->
    GetEntries(
      id,
      user_id_,
      title,
      body,
      mood_value,
      mood_emotions,
      mood_influences,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Uses the same column-to-index mapping as getEntries, so a schema change must update both
   * mappers.
   */
  public fun <T : Any> getEntryById(
    id: String,
    user_id: String,
    mapper: (
      id: String,
      user_id: String,
      title: String?,
      body: String?,
      mood_value: Long?,
      mood_emotions: List<String>?,
      mood_influences: List<String>?,
      created_at: String,
      updated_at: String?,
      deleted_at: String?,
    ) -> T,
  ): Query<T> = GetEntryByIdQuery(id, user_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5)?.let { entriesAdapter.mood_emotionsAdapter.decode(it) },
      cursor.getString(6)?.let { entriesAdapter.mood_influencesAdapter.decode(it) },
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9)
    )
  }

  public fun getEntryById(id: String, user_id: String): Query<GetEntryById> = getEntryById(id,
      user_id) { id_, user_id_, title, body, mood_value, mood_emotions, mood_influences, created_at,
      updated_at, deleted_at ->
    GetEntryById(
      id_,
      user_id_,
      title,
      body,
      mood_value,
      mood_emotions,
      mood_influences,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Writes every column of the entry; a null list is bound as NULL instead of being encoded.
   */
  public suspend fun insertEntry(entries: Entries): Long {
    // With OR REPLACE, a row whose unique key matches the new one is replaced instead of raising a
    // conflict error.
    val result = driver.execute(882053312, """
        |INSERT OR REPLACE
        |INTO entries(
        |    id,
        |    user_id,
        |    title,
        |    body,
        |    mood_value,
        |    mood_emotions,
        |    mood_influences,
        |    created_at,
        |    updated_at,
        |    deleted_at
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
      // Binding indexes start at 0 and must follow the order of the placeholders, so each bind
      // call here lines up with one column in the INSERT list.
      var parameterIndex = 0
      bindString(parameterIndex++, entries.id)
      bindString(parameterIndex++, entries.user_id)
      bindString(parameterIndex++, entries.title)
      bindString(parameterIndex++, entries.body)
      bindLong(parameterIndex++, entries.mood_value)
      bindString(parameterIndex++, entries.mood_emotions?.let {
          entriesAdapter.mood_emotionsAdapter.encode(it) })
      bindString(parameterIndex++, entries.mood_influences?.let {
          entriesAdapter.mood_influencesAdapter.encode(it) })
      bindString(parameterIndex++, entries.created_at)
      bindString(parameterIndex++, entries.updated_at)
      bindString(parameterIndex++, entries.deleted_at)
    }.await()
    // Runs only after await, so listeners re-query after the write has finished.
    notifyQueries(882053312) { emit ->
      emit("entries")
    }
    return result
  }

  /**
   * Matches rows by id alone and overwrites every listed column, user_id included; passing null
   * clears that column. A non-null deleted_at hides the row from both reads. The result is the
   * driver's affected-row count, which is 0 when no id matches.
   */
  public suspend fun updateEntry(
    title: String?,
    body: String?,
    user_id: String,
    mood_value: Long?,
    mood_emotions: List<String>?,
    mood_influences: List<String>?,
    updated_at: String?,
    deleted_at: String?,
    id: String,
  ): Long {
    val result = driver.execute(411755696, """
        |UPDATE entries
        |SET title = ?,
        |    body = ?,
        |    user_id = ?,
        |    mood_value = ?,
        |    mood_emotions = ?,
        |    mood_influences = ?,
        |    updated_at = ?,
        |    deleted_at = ?
        |WHERE id = ?
        """.trimMargin(), 9) {
      // The id for the WHERE clause is bound last because its placeholder comes last in the SQL.
      var parameterIndex = 0
      bindString(parameterIndex++, title)
      bindString(parameterIndex++, body)
      bindString(parameterIndex++, user_id)
      bindLong(parameterIndex++, mood_value)
      bindString(parameterIndex++, mood_emotions?.let {
          entriesAdapter.mood_emotionsAdapter.encode(it) })
      bindString(parameterIndex++, mood_influences?.let {
          entriesAdapter.mood_influencesAdapter.encode(it) })
      bindString(parameterIndex++, updated_at)
      bindString(parameterIndex++, deleted_at)
      bindString(parameterIndex++, id)
    }.await()
    notifyQueries(411755696) { emit ->
      emit("entries")
    }
    return result
  }

  /**
   * Holds user_id so the query can be run again with the same argument each time a listener fires.
   */
  private inner class GetEntriesQuery<out T : Any>(
    public val user_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the same "entries" key that insertEntry and updateEntry notify.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("entries", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("entries", listener = listener)
    }

    /**
     * created_at is a String, so DESC orders by text, and that gives newest-first only if every
     * timestamp has the same format.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1214888973, """
    |SELECT entries.id, entries.user_id, entries.title, entries.body, entries.mood_value, entries.mood_emotions, entries.mood_influences, entries.created_at, entries.updated_at, entries.deleted_at
    |FROM entries
    |WHERE deleted_at IS NULL
    |  AND user_id = ?
    |  AND created_at IS NOT NULL
    |ORDER BY created_at DESC
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, user_id)
    }

    override fun toString(): String = "EntryDatabase.sq:getEntries"
  }

  /**
   * Unlike updateEntry, this lookup needs both id and user_id to match, and it skips soft-deleted
   * rows.
   */
  private inner class GetEntryByIdQuery<out T : Any>(
    public val id: String,
    public val user_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("entries", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("entries", listener = listener)
    }

    /**
     * This SQL has no ORDER BY, so if several rows match, the order they come back in is left to
     * SQLite.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(736543239, """
    |SELECT entries.id, entries.user_id, entries.title, entries.body, entries.mood_value, entries.mood_emotions, entries.mood_influences, entries.created_at, entries.updated_at, entries.deleted_at
    |FROM entries
    |WHERE id = ?
    |  AND user_id = ?
    |  AND deleted_at IS NULL
    |  AND created_at IS NOT NULL
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
      bindString(parameterIndex++, user_id)
    }

    override fun toString(): String = "EntryDatabase.sq:getEntryById"
  }
}
