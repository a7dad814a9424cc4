/*
 * Checks an interchange trailer token against its ISA header and reports problems to the collector
 * instead of throwing. A wrong segment ID or fewer than two elements is fatal and stops checking
 * at once. A non-numeric count or a control-number mismatch is an ordinary error, and checking
 * continues.
 */
package co.pelnolix.x12
package parser

import co.pelnolix.x12.model.ISA
import co.pelnolix.x12.parser.model.*

object IEAParser:
  def parse(token: X12Token, isa: ISA, vc: ValidationCollector): Unit =
    if token.segmentId != "IEA" then
      vc.onFatal(X12ParseError("IEA", "Expected IEA segment", token.segmentIndex, token.offset, token.raw))
      return

    if token.elements.length < 2 then
      vc.onFatal(X12ParseError("IEA", "IEA must contain 2 elements", token.segmentIndex, token.offset, token.raw))
      return

    val countOpt = token.elements(0).raw.toIntOption
    if countOpt.isEmpty then
      vc.onError(X12ParseError("IEA", s"Invalid IEA01 group count '${token.elements(0).raw}'", token.segmentIndex, token.offset, token.raw))

    val ieaControl = token.elements(1).raw
    // The comparison is by exact string, so "000000001" against "1" counts as a mismatch.
    if ieaControl != isa.interchangeControlNumber then
      vc.onError(X12ParseError("IEA", s"IEA02 '$ieaControl' does not match ISA13 '${isa.interchangeControlNumber}'", token.segmentIndex, token.offset, token.raw))
