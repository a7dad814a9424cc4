/*
 * Immutable result for one transaction set: its ST and optional SE tokens, collected errors and
 * structural disposition.
 */
package co.pelnolix.x12
package parser

import co.pelnolix.x12.model._
import parser.model._

final case class StAck(
  stToken:          X12Token,
  seToken:          Option[X12Token],
  errors:           Vector[X12ParseError],
  transactionErrors: Vector[TransactionSyntaxError],
  structuralDisposition: StructuralDisposition
)
