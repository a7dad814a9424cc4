package co.pelnolix.x12
package spec
package model

import co.pelnolix.x12.model.X12Specification

/**
 * A canonical spec for one transaction set and version, written as packed spec lines.
 */
trait CanonicalSpec:
  def transactionSetId: String
  def version: String
  def specLines: String

  /** The X12Specification the lines describe, unpacked once on first use. */
  lazy val spec: X12Specification = co.pelnolix.x12.SpecPack.unpack(specLines.linesIterator.toSeq)
