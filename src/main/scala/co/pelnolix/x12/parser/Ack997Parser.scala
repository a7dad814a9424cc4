/*
 * Parses a 997 acknowledgment held in an X12_ST value into an Ack997 model. parse splits the
 * payload into segments and elements, checks the ST*997 header, then walks the segments in order
 * with one open group builder and one open transaction builder. AK1 and AK9 feed the group
 * builder, and AK2 to AK5 feed the transaction builder. A transaction moves into its group at the
 * next AK2, AK9, AK1 or SE. A group is built at the next AK1 or at SE, and building fails without
 * its AK9 or AK5.
 */
package co.pelnolix.x12
package parser

import co.pelnolix.x12.model.*

import java.util.regex.Pattern

object Ack997Parser:

  def parse(st: X12Types.X12_ST): Ack997 =
    val raw = X12Types.value(st).trim
    if raw.isEmpty then throw X12ParseError("ST", "Empty 997 payload", 0, 0L, X12Types.value(st))

    // The last character of the trimmed payload is the segment terminator, so for
    // "ST*997*0001~...~SE*6*0001~" it is '~'.
    val segmentTerm = raw.last
    val elementSep = inferElementSep(raw)

    // The -1 limit keeps trailing empty pieces; trim and filter then drop the piece after the
    // final terminator and any whitespace-only gaps between segments.
    val segments = raw
      .split(Pattern.quote(segmentTerm.toString), -1)
      .toList
      .map(_.trim)
      .filter(_.nonEmpty)

    if segments.isEmpty then throw X12ParseError("ST", "No segments in 997 payload", 0, 0L, X12Types.value(st))

    val first = split(segments.head, elementSep)
    // An ST for any other transaction set is rejected before any AK segment is read.
    if first.headOption.getOrElse("") != "ST" || first.lift(1).getOrElse("") != "997" then
      throw X12ParseError(first.headOption.getOrElse("(unknown)"), "Payload is not ST*997", 0, 0L, segments.head)

    val groups = Vector.newBuilder[Ack997Group]
    // These vars carry the open group and open transaction across loop turns; at most one of each
    // is open.
    var currentGroup: Option[Ack997GroupBuilder] = None
    var currentTxn: Option[Ack997TxnBuilder] = None

    // Starts after ST. idx is the position in the filtered segment list and is the index that
    // errors report.
    var idx = 1
    var done = false
    while idx < segments.length && !done do
      val seg = segments(idx)
      val parts = split(seg, elementSep)
      val segId = parts.headOption.getOrElse("")

      segId match
        case "AK1" =>
          // The open transaction joins the current group before that group is built, because build
          // reads the transactions gathered so far.
          flushTxnIntoGroup(currentGroup, currentTxn, idx, seg)
          currentTxn = None
          currentGroup.foreach(g => groups += g.build(idx, seg))
          currentGroup = Some(Ack997GroupBuilder.fromAk1(parts, idx, seg))

        case "AK2" =>
          val g = currentGroup.getOrElse(throw X12ParseError("AK2", "AK2 without AK1 group context", idx, 0L, seg))
          // Closes the previous AK2 of this group; its build throws if it never got an AK5.
          currentTxn.foreach(g.addTxn)
          currentTxn = Some(Ack997TxnBuilder.fromAk2(parts, idx, seg))

        case "AK3" =>
          val t = currentTxn.getOrElse(throw X12ParseError("AK3", "AK3 without AK2 transaction context", idx, 0L, seg))
          t.addAk3(parts)

        case "AK4" =>
          val t = currentTxn.getOrElse(throw X12ParseError("AK4", "AK4 without AK2 transaction context", idx, 0L, seg))
          t.addAk4(parts, idx, seg)

        case "AK5" =>
          val t = currentTxn.getOrElse(throw X12ParseError("AK5", "AK5 without AK2 transaction context", idx, 0L, seg))
          t.setAk5(parts, idx, seg)

        case "AK9" =>
          val g = currentGroup.getOrElse(throw X12ParseError("AK9", "AK9 without AK1 group context", idx, 0L, seg))
          // After AK9 no transaction is open, so an AK3, AK4 or AK5 fails until a new AK2 arrives.
          currentTxn.foreach(g.addTxn)
          currentTxn = None
          g.setAk9(parts, idx, seg)

        // SE builds the last group and stops the loop, so segments after SE are never read.
        case "SE" =>
          flushTxnIntoGroup(currentGroup, currentTxn, idx, seg)
          currentTxn = None
          currentGroup.foreach(g => groups += g.build(idx, seg))
          currentGroup = None
          done = true

        case _ =>
          () // ignore unknown segments

      idx += 1

    if !done then throw X12ParseError("SE", "Missing SE in 997 payload", segments.length - 1, 0L, segments.last)

    Ack997(groups.result())

  /**
   * With no transaction this does nothing; with a transaction but no group it throws.
   */
  private def flushTxnIntoGroup(group: Option[Ack997GroupBuilder], txn: Option[Ack997TxnBuilder], idx: Int, raw: String): Unit =
    txn.foreach { t =>
      val g = group.getOrElse(throw X12ParseError("AK2", "Transaction context without group context", idx, 0L, raw))
      g.addTxn(t)
    }

  /**
   * The -1 limit keeps empty elements, so "AK4*2**7" gives AK4, 2, "", 7 and indices match element
   * numbers.
   */
  private def split(seg: String, elementSep: Char): Array[String] =
    seg.split(Pattern.quote(elementSep.toString), -1)

  // Defaults to '*'; otherwise takes the character following the "ST" segment id
  private def inferElementSep(raw: String): Char =
    // A '*' later in the data does not override the separator.
    if raw.length >= 3 then raw.charAt(2)
    else '*'

final private[parser] class Ack997GroupBuilder private (
  functionalId: String,
  groupControlNumber: String,
  version: String
):
  /**
   * AK901 sets status and AK902 sets the count; build requires setAk9, so these defaults never
   * reach a built group.
   */
  private var declaredTransactionCount = 0
  private var status: AckStatus = AckStatus.Accepted
  private var sawAk9 = false
  private val txns = Vector.newBuilder[TransactionSetAck997]
  private val groupErrors = Vector.newBuilder[String]

  def addTxn(txn: Ack997TxnBuilder): Unit =
    txns += txn.build()

  def addTransactionBuilder(txn: Ack997TransactionBuilder): Unit =
    txns += txn.build()

  def setGroupDisposition(ak9: model.X12Token): Unit =
    setAk9(Ack997GroupBuilder.parts(ak9), ak9.segmentIndex, ak9.raw)

  /**
   * Without a location, a missing-AK9 error reports index -1 and an empty raw segment.
   */
  def build: Ack997Group = build(-1, "")

  def setAk9(parts: Array[String], idx: Int, raw: String): Unit =
    sawAk9 = true
    val statusCode = parts.lift(1).getOrElse("")
    status = AckStatus.fromCode(statusCode).getOrElse(
      throw X12ParseError("AK9", s"Invalid AK9 status '${statusCode}'", idx, 0L, raw)
    )
    // A missing or non-numeric AK902 counts as 0. drop(5) skips the id and AK901 to AK904, so
    // non-empty AK905 onward become group errors.
    declaredTransactionCount = parts.lift(2).flatMap(_.toIntOption).getOrElse(0)
    parts.drop(5).foreach(e => if e.nonEmpty then groupErrors += e)

  def build(idx: Int, raw: String): Ack997Group =
    if !sawAk9 then throw X12ParseError("AK9", "Missing AK9 for AK1 group", idx, 0L, raw)
    // receivedTransactionCount counts the transactions actually added, so it can differ from the
    // declared AK902 count.
    val built = txns.result()
    Ack997Group(
      functionalId = functionalId,
      groupControlNumber = groupControlNumber,
      version = version,
      declaredTransactionCount = declaredTransactionCount,
      receivedTransactionCount = built.size,
      status = status,
      transactionAcks = built,
      groupErrors = groupErrors.result()
    )

private[parser] object Ack997GroupBuilder:
  // A token's elements with its segment id in front, as the parts of a split segment are.
  private[parser] def parts(t: model.X12Token): Array[String] = (t.segmentId +: t.elements.map(_.raw)).toArray

  def from(ak1: model.X12Token): Ack997GroupBuilder = fromAk1(parts(ak1), ak1.segmentIndex, ak1.raw)

  def fromAk1(parts: Array[String], idx: Int, raw: String): Ack997GroupBuilder =
    // AK101 and AK102 are required; the AK103 version defaults to empty.
    if parts.length < 3 then
      throw X12ParseError("AK1", "AK1 requires functionalId and groupControlNumber", idx, 0L, raw)
    new Ack997GroupBuilder(parts(1), parts(2), parts.lift(3).getOrElse(""))

final private[parser] class Ack997TxnBuilder private (
  transactionSetId: String,
  controlNumber: String
):
  private var disposition: AckStatus = AckStatus.Accepted
  private var sawAk5 = false
  /**
   * Segment id and position of the latest AK3; each later AK4 inherits them until the next AK3.
   */
  private var lastAk3Context: Option[(String, Int)] = None
  private val transactionErrors = Vector.newBuilder[String]
  private val segmentErrors = Vector.newBuilder[SegmentAckError997]
  private val elementErrors = Vector.newBuilder[ElementAckError997]

  def setAk5(parts: Array[String], idx: Int, raw: String): Unit =
    sawAk5 = true
    val code = parts.lift(1).getOrElse("")
    disposition = AckStatus.fromCode(code).getOrElse(
      throw X12ParseError("AK5", s"Invalid AK5 status '${code}'", idx, 0L, raw)
    )
    // AK502 to AK506 are the transaction errors; the status code is not one of them.
    parts.drop(2).foreach(e => if e.nonEmpty then transactionErrors += e)

  def addAk3(parts: Array[String]): Unit =
    val segmentId = parts.lift(1).getOrElse("")
    // A non-numeric AK302 becomes 0, and an empty AK303 gives no loop id.
    val segmentPosition = parts.lift(2).flatMap(_.toIntOption).getOrElse(0)
    lastAk3Context = Some(segmentId -> segmentPosition)
    segmentErrors += SegmentAckError997(
      segmentId = segmentId,
      segmentPosition = segmentPosition,
      loopId = parts.lift(3).filter(_.nonEmpty),
      errorCode = parts.lift(4).getOrElse("")
    )

  def addAk4(parts: Array[String], idx: Int, raw: String): Unit =
    val (segmentId, segmentPosition) = lastAk3Context.getOrElse(
      throw X12ParseError("AK4", "AK4 without preceding AK3 segment context", idx, 0L, raw)
    )
    // AK401 defaults to 0. An empty or non-integer AK402 becomes None, and an empty AK404 becomes
    // None.
    elementErrors += ElementAckError997(
      segmentId = segmentId,
      segmentPosition = segmentPosition,
      elementPosition = parts.lift(1).flatMap(_.toIntOption).getOrElse(0),
      componentPosition = parts.lift(2).filter(_.nonEmpty).flatMap(_.toIntOption),
      errorCode = parts.lift(3).getOrElse(""),
      badValue = parts.lift(4).filter(_.nonEmpty)
    )

  def build(): TransactionSetAck997 =
    if !sawAk5 then
      // This builder keeps no segment index, so the error carries 0 and an empty raw segment. It
      // surfaces when a later segment flushes the transaction.
      throw X12ParseError("AK5", s"Missing AK5 for AK2 ${transactionSetId}:${controlNumber}", 0, 0L, "")
    TransactionSetAck997(
      transactionSetId = transactionSetId,
      controlNumber = controlNumber,
      disposition = disposition,
      transactionErrors = transactionErrors.result(),
      segmentErrors = segmentErrors.result(),
      elementErrors = elementErrors.result()
    )

private[parser] object Ack997TxnBuilder:
  def fromAk2(parts: Array[String], idx: Int, raw: String): Ack997TxnBuilder =
    // "AK2*850" with no control number splits into two parts and is rejected.
    if parts.length < 3 then
      throw X12ParseError("AK2", "AK2 requires transactionSetId and controlNumber", idx, 0L, raw)
    new Ack997TxnBuilder(parts(1), parts(2))
