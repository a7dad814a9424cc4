/*
 * Keeps a mutable map of canonical specs keyed by transaction set id and version, and resolves a
 * requested pair to a spec. A lookup tries the exact pair first, then the same set at version
 * "005010", and reports which case matched. augment merges in extra entries, and later lookups see
 * them.
 */
package co.pelnolix.x12
package spec

import co.pelnolix.x12.spec.model.CanonicalSpec

/**
 * Lets callers tell an exact match from a fallback.
 */
sealed trait SpecResolution
case object Exact extends SpecResolution
case object Fallback extends SpecResolution

final case class MissingCanonicalSpec(transactionSet: String, version: String)
    extends RuntimeException(s"No canonical spec found for transaction set $transactionSet version $version")

object CanonicalRegistry:
  /**
   * Each key is read from the spec's own fields, so a repeated pair keeps only the later entry.
   */
  private var registry: Map[(String, String), CanonicalSpec] = List(
    (ST810_4010.transactionSetId, ST810_4010.version) -> ST810_4010,
    (ST810_5010.transactionSetId, ST810_5010.version) -> ST810_5010,
    (ST820_4010.transactionSetId, ST820_4010.version) -> ST820_4010,
    (ST820_5010.transactionSetId, ST820_5010.version) -> ST820_5010,
    (ST850_4010.transactionSetId, ST850_4010.version) -> ST850_4010,
    (ST850_5010.transactionSetId, ST850_5010.version) -> ST850_5010,
    (ST855_4010.transactionSetId, ST855_4010.version) -> ST855_4010,
    (ST855_5010.transactionSetId, ST855_5010.version) -> ST855_5010,
    (ST856_4010.transactionSetId, ST856_4010.version) -> ST856_4010,
    (ST856_5010.transactionSetId, ST856_5010.version) -> ST856_5010,
    (ST860_4010.transactionSetId, ST860_4010.version) -> ST860_4010,
    (ST860_5010.transactionSetId, ST860_5010.version) -> ST860_5010,
  ).toMap

  /**
   * With `++`, an extra entry replaces a built-in spec that has the same key.
   */
  def augment( extra:Map[(String, String),CanonicalSpec] ) = registry = registry ++ extra

  // Exact match first, otherwise the 005010 spec of the same transaction set.
  def getBestEffort(transactionSet: String, version: String): (CanonicalSpec, SpecResolution) =
    // For example, a missing ("850", "004010") falls back to ("850", "005010") marked Fallback,
    // and if that is also missing it throws MissingCanonicalSpec.
    registry
      .get((transactionSet, version))
      .map(_ -> Exact)
      .orElse(registry.get((transactionSet, "005010")).map(_ -> Fallback))
      .getOrElse(throw MissingCanonicalSpec(transactionSet, version))

  /**
   * Drops the resolution tag, so callers cannot see that a fallback happened, and it still throws
   * when both lookups miss.
   */
  def require(transactionSet: String, version: String): CanonicalSpec = getBestEffort(transactionSet, version)._1
