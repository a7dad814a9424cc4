/*
 * Caches one StructuralIndex per (transaction, version) pair, built from the canonical spec on
 * first request.
 */
package co.pelnolix.x12
package parser

import co.pelnolix.x12.parser.model.StructuralIndex
import co.pelnolix.x12.spec.CanonicalRegistry
import java.util.concurrent.ConcurrentHashMap

object CanonicalLoopRegistry:

  private val indexCache = new ConcurrentHashMap[(String, String), StructuralIndex]()

  def structuralIndex(tx: String, ver: String): StructuralIndex =
    // computeIfAbsent builds each key at most once, even with concurrent callers; if require or
    // the builder throws, the exception propagates and nothing is cached.
    indexCache.computeIfAbsent(
      (tx, ver),
      _ => {
        val canonical = CanonicalRegistry.require(tx, ver)
        StructuralIndexBuilder.from(canonical.spec)
      }
    )
