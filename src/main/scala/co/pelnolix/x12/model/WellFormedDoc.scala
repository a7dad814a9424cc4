/*
 * Immutable case classes hold a parsed interchange as a tree: the interchange carries its
 * functional groups and the validation errors gathered for it.
 */
package co.pelnolix.x12
package model

final case class WellFormedDoc(
  interchange: WFInterchange
)

final case class WFInterchange(
   sender:          PartyId,
   receiver:        PartyId,
   controlNumber:   String,
   groups:          Vector[WFFunctionalGroup],
   usageIndicator:  UsageIndicator,
   validationErrors: Vector[ValidationError],
   version: String
 )

/**
 * Sealed, so only this file's two groups extend it, and a match on a group can cover business and
 * acknowledgment groups without a fallback case.
 */
sealed trait WFFunctionalGroup { 
  def controlNumber: String 
}

final case class WFBusinessGroup(
   functionalId:  String,
   appSender:     String,
   appReceiver:   String,
   version:       X12Version,
   controlNumber: String,
   transactions:  Vector[WFTransaction]
 ) extends WFFunctionalGroup

final case class WFAckGroup(
   controlNumber: String,
   acknowledgments: Vector[Ack997Transaction]
 ) extends WFFunctionalGroup

final case class WFTransaction(
  transactionSetId: String,
  controlNumber:    String,
  segments:         LogicalNode
)
