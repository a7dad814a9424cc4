/*
 * Parses an X12 997 acknowledgment transaction from a token list, starting at the index of its ST
 * token. AckParser.parseAckTransaction checks the transaction id and walks the AK1 to SE segments
 * with parse997Unsafe. It wraps the outcome as Parsed, Failed or Unsupported, together with the
 * index where parsing should resume. Ack997TransactionBuilder collects one AK2 transaction's AK3,
 * AK4 and AK5 data. Any exception raised during the walk becomes Failed, which skips to just past
 * the next SE.
 */
package co.pelnolix.x12
package parser

import co.pelnolix.x12.model._
import co.pelnolix.x12.parser.model.X12Token

/**
 * nextIdx in Parsed and Failed is the token index just after the consumed transaction.
 */
sealed trait AckParseResult

object AckParseResult:
  final case class Parsed(txn: Ack997Transaction, nextIdx: Int) extends AckParseResult
  final case class Failed(txn: InvalidTransaction, nextIdx: Int) extends AckParseResult
  case object Unsupported extends AckParseResult

object AckParser:

  /**
   * idx must point at an ST token, because tokens(idx) runs outside the try and throws if out of
   * range; a missing ST01 or ST02 becomes "unparsed".
   */
  def parseAckTransaction(tokens: List[X12Token], idx: Int): AckParseResult =
    val stToken = tokens(idx)
    val els     = stToken.elements
    val txnId   = els.lift(0).map(_.raw).getOrElse("unparsed")
    val ctrlNum = els.lift(1).map(_.raw).getOrElse("unparsed")

    txnId match
      case "997" =>
        try
          val (ack, endIdx) = parse997Unsafe(tokens, idx)
          // A 997 with no AK1, such as ST, AK9, SE, builds zero groups and is reported as Failed.
          if ack.groups.isEmpty then throw new Exception("Malformed 997: missing AK1/AK9 group (no AK1 found)")
          AckParseResult.Parsed(Ack997Transaction(txnId, ctrlNum, ack), endIdx)
        catch
          // This also catches builder errors, such as a missing AK5 or an unknown AK5 code.
          case scala.util.control.NonFatal(e) =>
            // Skip past the broken transaction so parsing can resume after its SE
            val nextIdx = advanceToSE(tokens, idx)
            AckParseResult.Failed(
              InvalidTransaction(
                txnId,
                ctrlNum,
                s"Structural failure parsing 997: ${e.getMessage}"
              ),
              nextIdx
            )
      case _ =>
        // Unsupported carries no index, so the caller must decide how to advance past it.
        AckParseResult.Unsupported

  // Walks the segments after ST up to SE; returns the ack and the index just past SE
  private def parse997Unsafe(tokens: List[X12Token], idx: Int): (Ack997, Int) =
    val ak1s           = Vector.newBuilder[Ack997Group]
    var curGroup: Option[Ack997GroupBuilder]  = None
    var curTxn: Option[Ack997TransactionBuilder] = None
    var i = idx + 1

    while i < tokens.length do
      tokens(i).segmentId match
        case "AK1" =>
          // A new AK1 closes the previous group, first adding its pending AK2 builder.
          curGroup.foreach { g =>
            curTxn.foreach(g.addTransactionBuilder)
            ak1s += g.build
          }
          curTxn = None
          curGroup = Some(Ack997GroupBuilder.from(tokens(i)))
        case "AK2" =>
          // An AK2 that appears before any AK1 has no group to join and is dropped.
          curTxn.foreach(tx => curGroup.foreach(g => g.addTransactionBuilder(tx)))
          curTxn = Some(Ack997TransactionBuilder.from(tokens(i)))
        // AK3, AK4 and AK5 are ignored while no AK2 is open.
        case "AK3" =>
          curTxn.foreach(_.addSegmentError(tokens(i)))
        case "AK4" =>
          curTxn.foreach(_.addElementError(tokens(i)))
        case "AK5" =>
          curTxn.foreach(_.setDisposition(tokens(i)))
        case "AK9" =>
          curGroup.foreach(_.setGroupDisposition(tokens(i)))
        case "SE" =>
          curTxn.foreach(tx => curGroup.foreach(g => g.addTransactionBuilder(tx)))
          curGroup.foreach(ak1s += _.build)
          // For ST at 0 and SE at 7, this returns 8.
          return (Ack997(ak1s.result()), i + 1)
        case _ => ()
      i += 1

    (Ack997(ak1s.result()), i)

  private def advanceToSE(tokens: List[X12Token], idx: Int): Int =
    var i = idx + 1
    while i < tokens.length && tokens(i).segmentId != "SE" do
      i += 1
    // For ST at 3 and SE at 9, this returns 10; when no SE exists, it returns tokens.length.
    if i < tokens.length then i + 1 else i

final class Ack997TransactionBuilder private (val transactionSetId: String, val controlNumber: String):
  private var sawAk5: Boolean                              = false
  /**
   * Accepted is only a placeholder, because build refuses a transaction that lacks AK5.
   */
  private var disposition: AckStatus                       = AckStatus.Accepted
  private val transactionErrors                            = Vector.newBuilder[String]
  private val segmentErrors                                = Vector.newBuilder[SegmentAckError997]
  private var lastSegmentError: Option[SegmentAckError997]  = None
  private val elementErrors                                = Vector.newBuilder[ElementAckError997]

  def hasAk5: Boolean = sawAk5

  def setDisposition(ak5: X12Token): Unit =
    sawAk5 = true
    val code = ak5.elements.headOption.map(_.raw).getOrElse("")
    // An empty or unknown code throws, and parseAckTransaction turns that into Failed.
    disposition = AckStatus.fromCode(code).getOrElse(throw new Exception(s"Can't find AckStatus code $code"))
    // AK502 to AK506 are the transaction errors; empty ones are skipped.
    ak5.elements.drop(1).foreach(e => if e.raw.nonEmpty then transactionErrors += e.raw)

  def addSegmentError(ak3: X12Token): Unit =
    val e = ak3.elements
    val segmentError = SegmentAckError997(
      e.lift(0).map(_.raw).getOrElse(""),
      e.lift(1).flatMap(_.raw.toIntOption).getOrElse(0),
      e.lift(2).map(_.raw),
      e.lift(3).map(_.raw).getOrElse("")
    )
    lastSegmentError = Some(segmentError)
    segmentErrors += segmentError

  // An AK4 carries no segment of its own: it belongs to the AK3 before it.
  def addElementError(ak4: X12Token): Unit =
    val e = ak4.elements
    // An AK4 that arrives before any AK3 gets segment id "" and position 0.
    elementErrors += ElementAckError997(
      lastSegmentError.map(_.segmentId).getOrElse(""),
      lastSegmentError.map(_.segmentPosition).getOrElse(0),
      e.lift(0).flatMap(_.raw.toIntOption).getOrElse(0),
      e.lift(1).flatMap(_.raw.toIntOption),
      e.lift(2).map(_.raw).getOrElse(""),
      e.lift(3).map(_.raw)
    )

  def build(): TransactionSetAck997 =
    // A missing AK5 surfaces here, when the enclosing group is built.
    if !sawAk5 then throw new Exception("Malformed 997: missing AK5 for transaction")
    TransactionSetAck997(
      transactionSetId,
      controlNumber,
      disposition,
      transactionErrors.result(),
      segmentErrors.result(),
      elementErrors.result()
    )

object Ack997TransactionBuilder:
  def from(ak2: X12Token): Ack997TransactionBuilder =
    val e = ak2.elements
    new Ack997TransactionBuilder(
      e.lift(0).map(_.raw).getOrElse(""),
      e.lift(1).map(_.raw).getOrElse("")
    )
