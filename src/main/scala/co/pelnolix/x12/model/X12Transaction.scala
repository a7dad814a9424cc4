/*
 * Holds one transaction set's identifier, control number and segments as one LogicalNode.
 */
package co.pelnolix.x12
package model

final case class X12Transaction(
    transactionSetId: String,
    controlNumber:    String,
    segments:         LogicalNode
)
