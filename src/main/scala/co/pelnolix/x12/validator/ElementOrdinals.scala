package co.pelnolix.x12
package validator

import co.pelnolix.x12.model.*
import co.pelnolix.x12.model.spec.*

object ElementOrdinals:

  /**
   * The lazy prefix leaves exactly the last two digits to the ordinal group, and the prefix needs
   * at least one character, so "NM101" splits into "NM1" and "01", while a bare "01" does not
   * match.
   */
  private val ElementIdPattern = raw"([A-Z0-9]+?)(\d{2})$$".r

  /** Extracts the trailing 2-digit ordinal from a compound spec ID.
    *
    * Returns `Some(n)` when `id` ends with two digits (e.g. `"NM101"` →
    * `Some(1)`), `None` otherwise (e.g. `"ST"` → `None`).
    */
  def ordinalFromId(id: String): Option[Int] =
    id match
      case ElementIdPattern(_, suffix) => Some(suffix.toInt)
      case _                           => None

  /** Returns the element specs paired with their implied ordinals, validated to
    * be in strictly increasing order.
    *
    * @throws IllegalArgumentException
    *   if any element lacks a trailing 2-digit ordinal, or if the ordinals are
    *   not strictly increasing.
    */
  def ordered(
      segmentId: String,
      elements:  Vector[ElementSpec]
  ): Vector[(ElementSpec, Int)] =
    val resolved = elements.map { spec =>
      val id = spec.id.value
      val ordinal = ordinalFromId(id).getOrElse(
        throw new IllegalArgumentException(
          s"Invalid element id '$id' in segment $segmentId: expected trailing 2-digit ordinal"
        )
      )
      spec -> ordinal
    }

    // The fold starts at 0, so an ordinal of 00 is rejected, and so is any repeat. The fold's
    // result is discarded; it runs only for its exceptions.
    resolved.foldLeft(0) { case (prev, (spec, ordinal)) =>
      if ordinal <= prev then
        throw new IllegalArgumentException(
          s"Invalid element ordering in segment $segmentId: ${spec.id.value} is not strictly increasing"
        )
      ordinal
    }
    resolved

  /** Keys fields by the ordinal embedded in their `id`. Non-compound ids (e.g.
    * `"ST"`) are skipped.
    */
  def fieldByOrdinal(fields: Vector[Field]): Map[Int, Field] =
    // If two fields share an ordinal, toMap keeps the later one.
    fields.flatMap(f => ordinalFromId(f.id).map(_ -> f)).toMap
