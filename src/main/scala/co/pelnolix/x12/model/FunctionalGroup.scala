/*
 * Models a functional group as either valid, carrying its header fields and transactions, or
 * invalid with only a control number and reason.
 */
package co.pelnolix.x12
package model

sealed trait FunctionalGroup:
  def controlNumber: String

final case class InvalidGroup(
    controlNumber: String,
    reason: String
) extends FunctionalGroup

final case class ValidGroup(
    functionalId: String,
    appSender: String,
    appReceiver: String,
    version: X12Version,
    controlNumber: String,
    transactions: Vector[Transaction]
) extends FunctionalGroup
