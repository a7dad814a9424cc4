/*
 * Holds the finished acknowledgment state of one functional group, as built by GsAckBuilder.build,
 * and decides whether its errors reject the whole group.
 */
package co.pelnolix.x12
package parser

import co.pelnolix.x12.model._
import parser.model._

final case class GsAck(
  gsToken:        X12Token,
  gs:             Option[model.GS],
  geToken:        Option[X12Token],
  sts:            Vector[StAck],
  segmentErrors:  Vector[X12ParseError],
  groupErrors:    Vector[TransactionSyntaxError]
) {
  def hasErrors: Boolean =
    segmentErrors.nonEmpty || groupErrors.nonEmpty

  /**
   * Any segment or element ack code, or any group error other than SegmentCountMismatch, rejects
   * the group; a count mismatch on its own does not.
   */
  def fatallyRejected: Boolean = {
    def isFatalGroupError(e: TransactionSyntaxError): Boolean =
      e != TransactionSyntaxError.SegmentCountMismatch

    segmentErrors.exists(_.segmentAckCode.isDefined) ||
    segmentErrors.exists(_.elementAckCode.isDefined) ||
    groupErrors.exists(isFatalGroupError)
  }
}
