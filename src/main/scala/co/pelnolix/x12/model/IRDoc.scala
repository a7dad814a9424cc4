/*
 * Each document exposes an ack summary; ValidIRDoc adds an interchange, while
 * UndeterminedInterchange carries validation errors instead.
 */
package co.pelnolix.x12
package model

trait IRDoc:
  val ack: AckSummary

final case class ValidIRDoc(
    interchange: Interchange,
    ack: AckSummary
) extends IRDoc

final case class UndeterminedInterchange(
    validationErrors: Vector[ValidationError],
    ack: AckSummary
) extends IRDoc
