/*
 * Pairs one functional group's acknowledgment summary with the transaction summaries acknowledged
 * under it.
 */
package co.pelnolix.x12
package render

import model.*

final case class AckRenderUnit(
    functionalGroup: GsAckSummary,
    transactions: Vector[StAckSummary])
