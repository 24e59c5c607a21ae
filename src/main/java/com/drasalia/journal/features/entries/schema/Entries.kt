/*
 * Holds one row of the entries table. Every field except id, user_id and created_at may be null,
 * and the Adapter supplies converters for the two mood list columns.
 */
package com.drasalia.journal.features.entries.schema

import app.cash.sqldelight.ColumnAdapter

public data class Entries(
  public val id: String,
  public val user_id: String,
  public val title: String?,
  public val body: String?,
  public val mood_value: Long?,
  public val mood_emotions: List<String>?,
  public val mood_influences: List<String>?,
  public val created_at: String,
  public val updated_at: String?,
  public val deleted_at: String?,
) {
  /**
   * Each adapter maps a List<String> to and from the single String value stored for that column.
   */
  public class Adapter(
    public val mood_emotionsAdapter: ColumnAdapter<List<String>, String>,
    public val mood_influencesAdapter: ColumnAdapter<List<String>, String>,
  )
}
