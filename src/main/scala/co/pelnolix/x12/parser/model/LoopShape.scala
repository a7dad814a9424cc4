package co.pelnolix.x12.parser.model

/**
 * StructuralIndex enables depth-aware tree building from a flat segment stream.
 *
 * Two loops with identical BODY segment sets are still distinguished here because
 * they are indexed by their opening segment (loopId), not by their body content.
 *
 * - loopStarts:      maps openingSegmentId → LoopShape
 * - rootLoopStarts:  loops that are direct children of Interchange/Group/Transaction
 * - childLoopStarts: for each loop, the child loops it contains
 */
final case class LoopShape(
  key:         String,          // canonical key of the loop shape
  loopId:      String,          // opening segment ID
  bodySet:     Set[String],     // body segment IDs
  isNested:    Boolean,         // true if the loop is nested in a parent loop
  terminators: Set[String]      // additional terminator segment IDs (beyond own loopId)
)

/**
 * Child loop lookups are keyed by the parent's loopId, so one segment ID can open different loop
 * shapes under different parents. loopStarts is a single Map, so it keeps only one shape per
 * segment ID.
 */
final case class StructuralIndex(
  /** segmentId → LoopShape when that segment opens a loop (distinguishes same-body loops) */
  loopStarts:   Map[String, LoopShape],
  /** root-level loops: direct children of Interchange/Group/Transaction */
  rootLoopStarts: Map[String, LoopShape],
  /** children: parent loopId → map of childSegmentId → child loop shape */
  childLoopStarts: Map[String, Map[String, LoopShape]]
)
