/*
 * Carries one row from the entries listing query, with the same fields as Entries but as its own
 * distinct type.
 */
package com.drasalia.journal.features.entries.schema

public data class GetEntries(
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
)
