/*
 * Mutable accumulator for one transaction set; ValidationCollector fills errors, sets seToken and
 * the disposition at SE, then calls result to freeze them into an StAck.
 */
package co.pelnolix.x12
package parser

import co.pelnolix.x12.model._
import parser.model._

final class StAckBuilder(val stToken: X12Token):
  var seToken: Option[X12Token] = None
  val errors                  = Vector.newBuilder[X12ParseError]
  val transactionErrors       = Vector.newBuilder[TransactionSyntaxError]

  /**
   * Starts as Parsed, so a builder that is never given a disposition counts as parsed.
   */
  private var structuralDisposition: StructuralDisposition =
    StructuralDisposition.Parsed

  def setStructuralDisposition(d: StructuralDisposition): Unit =
    structuralDisposition = d

  def result(): StAck =
    StAck(
      stToken = stToken,
      seToken = seToken,
      errors = errors.result(),
      transactionErrors = transactionErrors.result(),
      structuralDisposition = structuralDisposition
    )
