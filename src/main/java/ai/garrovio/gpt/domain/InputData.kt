/*
 * Serializable pairing of an alias with a list of GPTColumnMeta entries.
 */
package ai.garrovio.gpt.domain

import ai.garrovio.gpt.columnMeta.GPTColumnMeta

import kotlinx.serialization.Serializable

@Serializable
public data class InputData(
  val alias: String,
  val data: List<GPTColumnMeta>
)
