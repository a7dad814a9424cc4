/*
 * Collects parse and validation events from an X12 interchange and turns them into an AckSummary.
 * The parser brackets each group with onGsStart/onGsEnd and each transaction set with
 * onStStart/onStEnd, reporting onError, onTransactionError, onGroupError and onFatal in between;
 * each event lands in the innermost open builder, else at interchange level. Closed groups are
 * kept as GsAck values. toSummary closes any group still open as missing GE, then derives counts,
 * statuses, ack errors and findings per group and transaction set. ParseMode decides whether
 * segment-count mismatches appear in the acknowledgment.
 */
package co.pelnolix.x12
package parser

import co.pelnolix.x12.model._
import parser.model._

final class ValidationCollector(parseMode: ParseMode = ParseMode.Normal):

  /**
   * Completed groups, in the order they were closed.
   */
  private val gsAcks       = Vector.newBuilder[GsAck]
  /**
   * Errors raised while no group is open; they become interchange-level errors and envelope
   * findings.
   */
  private val globalErrors = Vector.newBuilder[X12ParseError]

  /**
   * The open group and transaction set; None means that level is not open, which onError and
   * onTransactionError use to route events.
   */
  private var currentGs: Option[GsAckBuilder] = None
  private var currentSt: Option[StAckBuilder] = None

  /**
   * Set by onFatal, or by a transaction error outside any ST; each new one replaces the last. Once
   * set, toSummary reports the interchange as not acknowledgeable.
   */
  private var fatalError: Option[X12ParseError] = None

  /**
   * Turned on by markGsRejected and reset by onGsStart and onGsEnd, so it describes only the
   * currently open group.
   */
  var currentGsRejected: Boolean = false

  // Only Normal mode keeps segment-count mismatches in the acknowledgment.
  inline private def includeCountMismatchInAck: Boolean =
    parseMode == ParseMode.Normal

  /**
   * The first rejection of a group adds one StructuralError group error; every call adds a segment
   * error with the given code at the reason token's position. With no open group only the flag is
   * set.
   */
  def markGsRejected(
    reasonToken: X12Token,
    reason:      String,
    code:        SegmentSyntaxError = SegmentSyntaxError.UnexpectedSegment
  ): Unit =
    val firstRejection = !currentGsRejected
    currentGsRejected = true
    currentGs.foreach { gs =>
      if firstRejection then
        gs.groupErrors += TransactionSyntaxError.StructuralError
      gs.segmentErrors += X12ParseError(
        reasonToken.segmentId,
        reason,
        reasonToken.segmentIndex,
        reasonToken.offset,
        reasonToken.raw,
        Some(code)
      )
    }    

  def onGsStart(gsToken: X12Token, gs: Option[model.GS]): Unit =
    currentGsRejected = false
    currentGs = Some(new GsAckBuilder(gsToken, gs))

  /**
   * Compares GE01 with the number of transaction sets closed in the group. Example: GE01 "3" with
   * two closed STs adds SegmentCountMismatch; a missing or non-numeric GE01 skips the check. State
   * is reset even when no group was open.
   */
  def onGsEnd(geToken: Option[X12Token]): Unit =
    val declaredCount =
      geToken
        .flatMap(_.elements.lift(0))
        .flatMap(e => e.raw.toIntOption)

    currentGs.foreach { gs =>
      // Only sets closed through onStEnd are counted; an ST that was started but never ended is
      // not.
      val actualCount = gs.sts.result().size

      if declaredCount.exists(_ != actualCount) then
        gs.groupErrors += TransactionSyntaxError.SegmentCountMismatch

      gs.geToken = geToken
      gsAcks += gs.build
    }

    currentGs = None
    currentGsRejected = false    

  /**
   * Records a missing-GE rejection with MandatorySegmentMissing at the reason token; the group
   * stays open until onGsEnd or toSummary closes it.
   */
  def forceCloseGsMissingGe(reasonToken: X12Token): Unit =
    markGsRejected(reasonToken,"Missing GE segment",SegmentSyntaxError.MandatorySegmentMissing )

  def forceCloseGsRejected(reasonToken: X12Token, reason: String): Unit =
    markGsRejected(reasonToken, reason, SegmentSyntaxError.UnexpectedSegment)    

  /**
   * An ST with no open group gets no builder and is recorded as an interchange error; otherwise it
   * replaces any ST builder already open.
   */
  def onStStart(stToken: X12Token): Unit =
    currentGs match
      case Some(_) =>
        currentSt = Some(new StAckBuilder(stToken))
      case None =>
        globalErrors += X12ParseError("ST", "ST outside GS", stToken.segmentIndex, stToken.offset, stToken.raw)

  /**
   * Requires both an open group and an open ST: the get calls throw NoSuchElementException
   * otherwise.
   */
  def onStEnd(
    seToken: Option[X12Token],
    disposition: StructuralDisposition = StructuralDisposition.Parsed
  ): Unit =
    val st = currentSt.get
    val gs = currentGs.get
    st.setStructuralDisposition(disposition)
    st.seToken = seToken
    gs.sts += st.result()
    currentSt = None

  def isFatal: Boolean = fatalError.isDefined
  /**
   * The fatal error is passed on with true as its second argument, while interchange errors below
   * pass false.
   */
  def getFatal(): Option[ValidationError] =
    fatalError.map(fe => ValidationError(fe.message, true, fe.segmentId))
  def getInterchangeErrors(): Vector[ValidationError] =
    globalErrors.result().map(ge => ValidationError(ge.message, false, ge.segmentId))

  /**
   * Routes to the innermost open scope: the open ST, else the open group, else the interchange
   * level.
   */
  def onError(err: X12ParseError): Unit =
    currentSt match
      case Some(st) =>
        st.errors += err

      case None =>
        currentGs match
          case Some(gs) =>
            gs.segmentErrors += err
          case None =>
            globalErrors += err

  /**
   * Outside an ST the code becomes the fatal error, with position -1 and empty raw text, replacing
   * any earlier fatal error.
   */
  def onTransactionError(code: TransactionSyntaxError): Unit =
    currentSt match
      case Some(st) =>
        st.transactionErrors += code

      case None =>
        fatalError = Some(
          X12ParseError(
            "ST",
            s"Transaction error outside ST: ${code.code}",
            -1,
            -1,
            ""
          )
        )

  /**
   * Applied only when the token is the very instance (eq) held by the open group, so errors aimed
   * at an already closed group are dropped.
   */
  def onGroupError(gsToken: X12Token, code: TransactionSyntaxError): Unit =
    currentGs.foreach { gs =>
      if gs.gsToken eq gsToken then
        gs.groupErrors += code
    }  

  /**
   * In any mode other than Normal, SegmentCountMismatch is dropped; the same filter decides
   * accepted counts in toSummary.
   */
  private def filterTxErrorsForAck(errors: Vector[TransactionSyntaxError]): Vector[TransactionSyntaxError] =
    if includeCountMismatchInAck then
      errors
    else
      errors.filterNot(_ == TransactionSyntaxError.SegmentCountMismatch)

  private def filterGroupErrorsForAck(errors: Vector[TransactionSyntaxError]): Vector[TransactionSyntaxError] =
    if includeCountMismatchInAck then
      errors
    else
      errors.filterNot(_ == TransactionSyntaxError.SegmentCountMismatch)

  /**
   * Errors that carry a segment or element ack code become Error findings; all others are only
   * warnings.
   */
  private def findingForParseError(err: X12ParseError): ParseFinding =
    val severity =
      if err.segmentAckCode.isDefined || err.elementAckCode.isDefined then
        ParseFindingSeverity.Error
      else
        ParseFindingSeverity.Warn

    ParseFinding(
      severity = severity,
      code = "PARSE_ERROR",
      message = err.message,
      segmentId = Some(err.segmentId),
      segmentIndex = Some(err.segmentIndex)
    )

  /**
   * A segment-count mismatch is only a warning; every other transaction code is an error.
   */
  private def findingForTransactionError(code: TransactionSyntaxError): ParseFinding =
    val severity =
      code match
        case TransactionSyntaxError.SegmentCountMismatch => ParseFindingSeverity.Warn
        case _ => ParseFindingSeverity.Error

    ParseFinding(
      severity = severity,
      code = s"TRANSACTION_${code.toString}",
      message = s"Transaction syntax issue: ${code.toString}",
      segmentId = None,
      segmentIndex = None
    )

  private def findingForGroupError(code: TransactionSyntaxError): ParseFinding =
    val severity =
      code match
        case TransactionSyntaxError.SegmentCountMismatch => ParseFindingSeverity.Warn
        case _ => ParseFindingSeverity.Error

    ParseFinding(
      severity = severity,
      code = s"GROUP_${code.toString}",
      message = s"Functional group syntax issue: ${code.toString}",
      segmentId = None,
      segmentIndex = None
    )

  /**
   * Removes exact duplicates over all five fields, keeping the first occurrence and the original
   * order.
   */
  private def distinctFindings(findings: Vector[ParseFinding]): Vector[ParseFinding] =
    findings.distinctBy(f => (f.severity, f.code, f.message, f.segmentId, f.segmentIndex))

  def onFatal(err: X12ParseError): Unit =
    fatalError = Some(err)

  /**
   * Closes any group that is still open, so this call changes collector state; a later call sees
   * that group as already closed.
   */
  def toSummary: AckSummary =

    // Returns the raw element at idx, treating a missing or empty element as None.
    def elemRaw(t: X12Token, idx: Int): Option[String] =
      t.elements.lift(idx).map(_.raw).filter(_.nonEmpty)

    // A group without GE gets StructuralError and a MandatorySegmentMissing error at the GS
    // position; a transaction set still open is not added to it.
    currentGs.foreach { gs =>
      gs.groupErrors += TransactionSyntaxError.StructuralError
      gs.segmentErrors += X12ParseError(
        "GE",
        "Missing GE segment",
        gs.gsToken.segmentIndex,
        gs.gsToken.offset,
        gs.gsToken.raw,
        Some(SegmentSyntaxError.MandatorySegmentMissing)
      )
      gsAcks += gs.build
      currentGs = None
    }

    val gsSummaries =
      gsAcks.result().map { gsAck =>

        // Prefers the parsed GS model, then the raw GS01 element, then "UNKNOWN".
        val functionalId =
          gsAck.gs.map(_.functionIdCode.code)
            .orElse(elemRaw(gsAck.gsToken, idx = 0))   // GS01
            .getOrElse("UNKNOWN")

        val groupControlNumber =
          gsAck.gs.map(_.groupControlNumber)
            .orElse(elemRaw(gsAck.gsToken, idx = 5))   // GS06
            .getOrElse("")

        // Only errors with a segment ack code become segment-level ack errors; the rest appear
        // only as findings.
        val gsSegmentErrors =
          gsAck.segmentErrors.flatMap { err =>
            err.segmentAckCode.map { code =>
              AckError(
                level = AckErrorLevel.Segment,
                segmentId = err.segmentId,
                segmentIndex = err.segmentIndex,
                elementIndex = None,
                errorCode = code
              )
            }
          }

        val baseStSummaries =
          gsAck.sts.map { stAck =>

            // Only errors with an element ack code become element errors, using the position
            // paired with that code.
            val elementErrors =
              stAck.errors.flatMap { err =>
                err.elementAckCode.map { case (pos, code) =>
                  ElementAckError(
                    segmentId = err.segmentId,
                    segmentIndex = Some(err.segmentIndex),
                    elementIndex = Some(pos),
                    error = code
                  )
                }
              }

            val stTransactionErrorsForAck =
              filterTxErrorsForAck(stAck.transactionErrors)

            // Findings use the unfiltered errors, so outside Normal mode a count mismatch still
            // shows as a Warn finding even though it is dropped from the ack.
            val stFindings =
              distinctFindings(
                stAck.errors.map(findingForParseError) ++
                stAck.transactionErrors.map(findingForTransactionError)
              )

            val transactionSetId =
              elemRaw(stAck.stToken, idx = 0).getOrElse("UNKNOWN")   // ST01

            val transactionControlNumber =
              elemRaw(stAck.stToken, idx = 1).getOrElse("")          // ST02

            StAckSummary(
              transactionSetId = transactionSetId,
              controlNumber = transactionControlNumber,
              elementErrors = elementErrors,
              transactionErrors = stTransactionErrorsForAck,
              gsRejected = gsAck.fatallyRejected,
              findings = stFindings
            )
          }

        val receivedCount = gsAck.sts.size

        // A fatally rejected group accepts none of its transaction sets.
        val acceptedCount =
          if gsAck.fatallyRejected then
            0
          else
            // Example: three STs, one Failed and one carrying only SegmentCountMismatch, give 1
            // accepted in Normal mode and 2 in other modes.
            gsAck.sts.count { st =>
              st.structuralDisposition == StructuralDisposition.Parsed &&
              filterTxErrorsForAck(st.transactionErrors).isEmpty
            }

        val rejectedCount = receivedCount - acceptedCount

        // In a rejected group each set gets TransactionRejected appended to its filtered errors.
        val stSummaries =
          if gsAck.fatallyRejected then
            baseStSummaries.map(st =>
                st.copy(
                    transactionErrors = st.transactionErrors :+ TransactionSyntaxError.TransactionRejected,
                    gsRejected = true
                )
            )
          else
            baseStSummaries.map(st =>
                st.copy(gsRejected = false)
            )

        val gsGroupErrorsForAck =
          filterGroupErrorsForAck(gsAck.groupErrors)

        val gsFindings =
          distinctFindings(
            gsAck.segmentErrors.map(findingForParseError) ++
            gsAck.groupErrors.map(findingForGroupError)
          )

        // Counts only segment errors that have an ack code and group errors that survive the mode
        // filter.
        val gsHasErrors =
          gsSegmentErrors.nonEmpty || gsGroupErrorsForAck.nonEmpty

        // A group with no STs is Accepted even if it has errors. Example: 3 received and 3
        // accepted plus one group error gives AcceptedWithErrors; 0 accepted gives Rejected.
        val gsStatus =
          if receivedCount == 0 then
            AckStatus.Accepted
          else if acceptedCount == 0 then
            AckStatus.Rejected
          else if acceptedCount == receivedCount && !gsHasErrors then
            AckStatus.Accepted
          else
            AckStatus.AcceptedWithErrors

        GsAckSummary(
          functionalId = functionalId,
          groupControlNumber = groupControlNumber,
          receivedCount = receivedCount,
          acceptedCount = acceptedCount,
          rejectedCount = rejectedCount,
          status = gsStatus,
          groupErrors = gsGroupErrorsForAck,
          segmentErrors = gsSegmentErrors,
          transactions = stSummaries,
          findings = gsFindings
        )
      }

    // A Failed transaction set in any closed group blocks acknowledgment of the whole interchange.
    val hasStructuralFailures =
      gsAcks
        .result()
        .exists(gs => gs.sts.exists(st => st.structuralDisposition == StructuralDisposition.Failed))    

    AckSummary(
      canAcknowledge = fatalError.isEmpty && !hasStructuralFailures,
      fatalError = fatalError.map(_.message),
      functionalGroups = gsSummaries,
      envelopeFindings = distinctFindings(
        globalErrors.result().map(findingForParseError) ++
        fatalError.toVector.map(err =>
          ParseFinding(
            severity = ParseFindingSeverity.Error,
            code = "FATAL_PARSE_ERROR",
            message = err.message,
            segmentId = Some(err.segmentId),
            segmentIndex = Some(err.segmentIndex)
          )
        )
        )
    )

  /**
   * Debug text listing the fatal error, the open group, interchange errors and each closed group's
   * segment errors; transaction-set details are not printed.
   */
  override def toString: String =
    val sb = new StringBuilder
    sb.append("AckAccumulator(\n")
    sb.append("  fatalError = ")
    sb.append(fatalError.map(_.message).getOrElse("None"))
    sb.append("\n")
    sb.append("  currentGs = ")

    val currentGsText =
      currentGs match
        case Some(b) =>
          s"OPEN(gsSegmentIndex=${b.gsToken.segmentIndex}, errors=${b.segmentErrors.result().size})"
        case None =>
          "None"

    sb.append(currentGsText)
    sb.append("\n")
    sb.append(s"  globalErrors (${globalErrors.result().size}) =\n")
    globalErrors.result().foreach(e => sb.append(s"    - ${formatError(e)}\n"))
    sb.append(s"  gsAcks (${gsAcks.result().size}) =\n")
    gsAcks.result().foreach { g =>
      sb.append(s"    - GS at index ${g.gsToken.segmentIndex}\n")
      sb.append(s"      errors (${g.segmentErrors.size}):\n")
      g.segmentErrors.foreach(e => sb.append(s"        * ${formatError(e)}\n"))
    }
    sb.append(")")
    sb.toString

  /**
   * One-line form used by toString, showing segment id, message, segment index and offset.
   */
  private def formatError(e: X12ParseError): String =
    s"[${e.segmentId}] ${e.message} (seg=${e.segmentIndex}, offset=${e.offset})"
