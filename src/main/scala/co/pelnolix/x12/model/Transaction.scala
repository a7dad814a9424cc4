/*
 * Because the trait is sealed, a transaction is a 997 acknowledgement, an invalid set with a
 * reason, or a valid set holding its segments as a LogicalNode, and each has a set id and control
 * number.
 */
package co.pelnolix.x12
package model

sealed trait Transaction:
  def transactionSetId: String
  def controlNumber: String

final case class Ack997Transaction(
    transactionSetId: String,
    controlNumber: String,
    ack: Ack997
) extends Transaction

final case class InvalidTransaction(
    transactionSetId: String,
    controlNumber: String,
    reason: String
) extends Transaction

final case class ValidTransaction(
    transactionSetId: String,
    controlNumber: String,
    segments: LogicalNode
) extends Transaction
