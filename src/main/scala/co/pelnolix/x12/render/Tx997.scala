package co.pelnolix.x12
package render

import model.*

// ── Transaction Set 997: Functional Acknowledgment ──────────────────────────
//
//  Functional group header  →  AK1
//    For each transaction:
//      AK2  (Transaction Set Acknowledgment)
//      AK3  (one per segment with data-element errors)
//        AK4  (one or more, one per data-element error)
//      AK5  (Transaction Set Response Trailer)
//    End of functional group → AK9

/**
 * Renderable model for a 997 Functional Acknowledgment.
 *
 * Construct from a parsed AckSummary (i.e. when acknowledging a received
 * interchange/group/transaction) or build manually for locally generated acks.
 *
 * @param controlNumber  ST02 of this 997 transaction set
 * @param ack            The acknowledgment detail to render
 */
final case class Tx997(
  controlNumber: String,
  ack:           AckSummary
) extends RenderableST {

  // Throws IllegalArgumentException at construction, so fromAck fails the same way.
  require(ack.canAcknowledge, "Cannot render Tx997 from non-acknowledgeable AckSummary")

  override val transactionSetId: String = "997"

  override def bodySegments: Vector[SegmentRow] = {
    ack.functionalGroups.flatMap { gs =>
      val ak1 = SegmentRow("AK1", Vector(gs.functionalId, gs.groupControlNumber))

      val txRows = gs.transactions.flatMap { st =>
        val ak2 = SegmentRow("AK2", Vector(st.transactionSetId, st.controlNumber))

        // AK3 — one row per segment with data element errors (AK304 8), each followed by its AK4s
        val ak4s = st.elementErrors.map(ee => (ee.segmentId, ee.segmentIndex)).distinct.flatMap { (segId, segIndex) =>
          SegmentRow("AK3", Vector(segId, segIndex.map(_.toString).getOrElse(""), "", SegmentSyntaxError.SegmentHasDataElementErrors.code)) +:
            st.elementErrors.filter(ee => ee.segmentId == segId && ee.segmentIndex == segIndex).map { ee =>
              // An absent element index becomes an empty string, keeping the error code in AK403.
              SegmentRow("AK4", Vector(
                ee.elementIndex.map(_.toString).getOrElse(""),
                "",             // data element reference — omitted
                ee.error.code
              ))
            }
        }

        // AK5 — accepted/rejected for this transaction
        val status = if (st.gsRejected || st.transactionErrors.nonEmpty) AckStatus.Rejected
                     else if (st.elementErrors.nonEmpty) AckStatus.AcceptedWithErrors
                     else AckStatus.Accepted
        // A group-level rejection or any transaction error gives Rejected even without element
        // errors; element errors alone give AcceptedWithErrors.
        val ak5 = SegmentRow("AK5", Vector(status.code))

        // Each transaction's AK3/AK4s sit between its own AK2 and AK5.
        Vector(ak2) ++ ak4s ++ Vector(ak5)
      }

      // AK9 — functional group response trailer
      val ak9 = SegmentRow("AK9", Vector(
        gs.status.code,
        gs.receivedCount.toString,
        gs.acceptedCount.toString,
        gs.rejectedCount.toString
      ))

      // AK9 counts come from the group as given, not from txRows; no groups yields an empty body.
      Vector(ak1) ++ txRows ++ Vector(ak9)
    }
  }
}

object Tx997 {

  /**
   * Build a 997 from an AckSummary.
   * Callers should pass a unique ST02 value as controlNumber.
   */
  def fromAck(controlNumber: String, ack: AckSummary): Tx997 =
    Tx997(controlNumber, ack)
}
