package co.pelnolix.x12
package model

/**
 * Both aliases resolve to TransactionSetAck997, so a field change there applies under all three
 * names.
 */
type Ack997ST = TransactionSetAck997
type TransactionSetAck977 = TransactionSetAck997

final case class Ack997 (
    groups: Vector[Ack997Group]
)

/**
 * Declared and received transaction counts are stored separately, so a mismatch between them stays
 * visible.
 */
final case class Ack997Group (
    functionalId:               String,   // FA = 997
    groupControlNumber:         String,   // Sender's GS06
    version:                    String,   // X12 version
    declaredTransactionCount:   Int,      // AK902
    receivedTransactionCount:   Int,      // AK903
    status:                     AckStatus,
    transactionAcks:            Vector[TransactionSetAck997],
    groupErrors:                Vector[String]
)

final case class TransactionSetAck997 (
    transactionSetId:    String,
    controlNumber:       String,
    disposition:         AckStatus,         // Accepted / Rejected / PartiallyAccepted
    transactionErrors:   Vector[String],    // TES values
    segmentErrors:       Vector[SegmentAckError997],
    elementErrors:       Vector[ElementAckError997]
)

final case class SegmentAckError997 (
    segmentId:       String,    // AK3, NTE - AK2/AK3
    segmentPosition: Int,       // AK302
    loopId:          Option[String],    // AK301
    errorCode:       String // AK304 — e.g. 1=Unrecognized, 2=Unexpected, 3=Missing Seg, etc.
)

/**
 * componentPosition and badValue are optional, so an element error may carry neither.
 */
final case class ElementAckError997 (
    segmentId:       String,    // AK3, NTE - AK2/AK3
    segmentPosition: Int,       // AK302
    elementPosition: Int,       // AK403
    componentPosition: Option[Int],
    errorCode:       String, // AK404
    badValue:        Option[String]     // AK405
)
