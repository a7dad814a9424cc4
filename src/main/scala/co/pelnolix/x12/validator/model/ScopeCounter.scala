/*
 * Pairs a node spec with mutable segment and loop counts keyed by string.
 */
package co.pelnolix.x12.validator.model

import scala.collection.mutable
import scala.collection.mutable.{Map as MMap}

final case class ScopeCounter(
  spec: co.pelnolix.x12.model.spec.NodeSpec,
  segmentCounts: MMap[String, Int],
  loopCounts: MMap[String, Int]
)

object ScopeCounter:
    /**
     * Counts default to 0, so unseen keys read as 0 and can be incremented directly.
     */
    def apply(spec: co.pelnolix.x12.model.spec.NodeSpec): ScopeCounter = ScopeCounter(
        spec,
        mutable.Map.empty[String, Int].withDefaultValue(0),
        mutable.Map.empty[String, Int].withDefaultValue(0)
    )
