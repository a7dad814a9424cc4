/*
 * Splits a tokenized interchange into functional groups. parseGroups walks the segment list and
 * hands each GS to parseGS. It stops at IEA without consuming it and returns the groups built with
 * the index where it stopped. parseGS reads the GS header, sends each ST either to AckParser (for
 * functional-acknowledgement groups) or to STParser, and checks the closing GE against the header.
 * Each index is a position in the one shared token list, and each parser returns the next index to
 * read, while every problem goes to the ValidationCollector.
 */
package co.pelnolix.x12
package parser

import scala.util.Try
import java.time._
import java.time.format.DateTimeFormatter

import co.pelnolix.x12.model.*
import co.pelnolix.x12.parser.model.*

object GSParser:

  /**
   * Returns the groups with the index of the IEA token, or tokens.length when no IEA appears; the
   * IEA itself is left for the caller. A stray segment is reported only for the first of a run,
   * because each GS clears unexpectedSeen: three unknown segments between two groups give one
   * error and three skipped tokens.
   */
  def parseGroups(
      tokens: List[X12Token],
      vc: ValidationCollector
  ): (Vector[FunctionalGroup], Int) =

    val groups = Vector.newBuilder[FunctionalGroup]
    var idx    = 0
    var seenGS = false
    var unexpectedSeen = false

    while idx < tokens.length do
      tokens(idx).segmentId match
        case "GS" =>
          seenGS = true
          unexpectedSeen = false
          val start = idx
          val (group, nextIdx) = parseGS(tokens, idx, vc)
          groups += group
          // Clearing the flag again after the group lets the first stray segment after this
          // group's GE get its own error.
          unexpectedSeen = false
          // Safety: ensure forward progress
          idx = if (nextIdx <= start) start + 1 else nextIdx

        case "IEA" =>
          // parseGS also stops in front of an IEA, so a group that lacks its GE still ends the
          // scan here.
          return (groups.result(), idx)

        case other =>
          // Both branches skip one token; only the message differs, telling segments before any
          // group from those between groups.
          if !seenGS then
            // report once, then skip
            if !unexpectedSeen then
              vc.onError(
                X12ParseError(
                  segmentId = other,
                  message = "Unexpected segment before first GS",
                  segmentIndex = tokens(idx).segmentIndex,
                  offset = tokens(idx).offset,
                  raw = tokens(idx).raw,
                  segmentAckCode = Some(SegmentSyntaxError.UnexpectedSegment)
                )
              )
              unexpectedSeen = true
            idx += 1
          else
            // unexpected inside interchange level
            if !unexpectedSeen then
              vc.onError(
                X12ParseError(
                  segmentId = other,
                  message = "Unexpected segment at interchange level",
                  segmentIndex = tokens(idx).segmentIndex,
                  offset = tokens(idx).offset,
                  raw = tokens(idx).raw,
                  segmentAckCode = Some(SegmentSyntaxError.UnexpectedSegment)
                )
              )
              unexpectedSeen = true
            idx += 1

    // Reached end without IEA: group list up to here is returned
    (groups.result(), idx)

  // GS .... GE
  private def parseGS(
      tokens: List[X12Token],
      startIdx: Int,
      vc: ValidationCollector
  ): (FunctionalGroup, Int) =

    // Reads one group from the GS token at startIdx. It returns the group with the index after its
    // GE, or the index of an IEA or the end of the tokens if no GE comes first.
    val gsToken = tokens(startIdx)
    var idx     = startIdx + 1

    var gsFatalRejected = false
    var gsHasErrors     = false

    // Reports StructuralError only on the first rejection of this group, so five stray segments
    // give five segment errors but one group error.
    def rejectGs(reason: String): Unit =
      if !gsFatalRejected then
        gsFatalRejected = true
        gsHasErrors = true
        vc.onGroupError(
          gsToken,
          TransactionSyntaxError.StructuralError
        )

    val gsOpt =
      try parseGsHeader(gsToken, vc)
      catch
        case e: X12ParseError => vc.onError(e); None

    // With no header, only the GS is consumed, so parseGroups resumes on the next token. It treats
    // the group's ST, body and GE as unexpected interchange-level segments until the next GS or
    // IEA.
    if gsOpt.isEmpty then
      vc.forceCloseGsRejected(gsToken, "Failed to parse GS segment")
      return (
        InvalidGroup("(unknown)", "Failed to parse GS segment"),
        startIdx + 1
      )

    // onGsStart is called only once a header parses, and before any ST in the group is handled.
    gsOpt.foreach(gs => vc.onGsStart(gsToken, Some(gs)))

    var seenST     = false
    // Functional-acknowledgement groups try AckParser first; any other function id goes straight
    // to STParser.
    val isFA       = gsOpt.exists(_.functionIdCode == FunctionalId.FuncAck)
    val transactions = Vector.newBuilder[Transaction]
    var geTokenOpt: Option[X12Token] = None

    // The loop ends as soon as a GE is seen, so this group reads nothing after its first GE.
    while idx < tokens.length && geTokenOpt.isEmpty do
      tokens(idx).segmentId match
        case "GE" =>
          geTokenOpt = Some(tokens(idx))
          idx += 1

        case "ST" =>
          seenST = true

          val txnResult: Option[Transaction] =
            if isFA then
              val stToken = tokens(idx)
              AckParser.parseAckTransaction(tokens, idx) match
                // nextIdx - 1 is the last token AckParser consumed, passed to onStEnd as the
                // transaction's closing segment.
                case AckParseResult.Parsed(txn, nextIdx) =>
                  // Enter ST context
                  vc.onStStart(stToken)
                  transactions += txn
                  vc.onStEnd(Some(tokens(nextIdx - 1)))
                  idx = nextIdx
                  Some(txn)

                // A failed acknowledgement still adds its transaction, paired with an ST error
                // that carries the failure reason and a Failed disposition, and parsing goes on
                // after it.
                case AckParseResult.Failed(txn, nextIdx) =>
                  // Enter ST context
                  vc.onStStart(stToken)
                  vc.onError(
                    X12ParseError(
                      segmentId = "ST",
                      message = txn.reason,
                      segmentIndex = stToken.segmentIndex,
                      offset = stToken.offset,
                      raw = stToken.raw,
                      segmentAckCode = Some(
                        SegmentSyntaxError.UnrecognizedSegment
                      )
                    )
                  )
                  transactions += txn
                  vc.onStEnd(
                    Some(tokens(nextIdx - 1)),
                    disposition = StructuralDisposition.Failed
                  )
                  idx = nextIdx
                  Some(txn)

                // Unsupported leaves txnResult empty and idx unchanged, so STParser parses the
                // same ST below.
                case AckParseResult.Unsupported =>
                  None
            else None

          // STParser gets the collector and the group's version and returns the transaction with
          // the index where this loop resumes.
          if txnResult.isEmpty then
            val res =
              STParser.parseSt(
                tokens,
                idx,
                vc,
                gsOpt.map(_.version).getOrElse(Default_X12Version)
              )
            transactions += res.txn
            idx = res.nextIdx

        // No GE has been seen on this path, so finishGroup skips its GE checks and, with
        // gsRejected set, returns InvalidGroup under the GS control number. The IEA is not
        // consumed, so parseGroups sees it next and finishes.
        case "IEA" =>
          vc.onError(
            X12ParseError(
              "GE",
              "Missing GE before IEA",
              gsToken.segmentIndex,
              gsToken.offset,
              gsToken.raw,
              Some(SegmentSyntaxError.SegmentMissing)
            )
          )
          vc.forceCloseGsMissingGe(gsToken)
          val txns = transactions.result()
          return finishGroup(
            gsOpt,
            geTokenOpt,
            txns,
            vc,
            gsToken,
            nextIdx = idx,
            gsRejected = true
          )

        case seg =>
          // before first ST inside GS
          if !seenST then
            vc.onError(
              X12ParseError(
                seg,
                "Unexpected segment before first ST in functional group",
                tokens(idx).segmentIndex,
                tokens(idx).offset,
                tokens(idx).raw,
                Some(SegmentSyntaxError.UnexpectedSegment)
              )
            )
            rejectGs("Unexpected segment before first ST")
            idx += 1
          else
            vc.onError(
              X12ParseError(
                seg,
                "Unexpected segment in functional group",
                tokens(idx).segmentIndex,
                tokens(idx).offset,
                tokens(idx).raw,
                Some(SegmentSyntaxError.UnexpectedSegment)
              )
            )
            rejectGs("Unexpected segment in functional group")
            idx += 1

    val txns = transactions.result()

    // If the tokens end before a GE, this block is skipped, so neither the GE checks nor onGsEnd
    // run and the group below becomes InvalidGroup.
    geTokenOpt.foreach { geToken =>
      // A malformed GE is reported and leaves ge null, which turns off both comparisons but still
      // lets onGsEnd close the group.
      val ge =
        try parseGeTrailer(geToken, vc)
        catch
          case e: X12ParseError =>
            vc.onError(e)
            null

      // A control number mismatch, e.g. GS06 '1001' against GE02 '1002', reports
      // ControlNumberMismatch. Through rejectGs it then reports StructuralError if the group was
      // not yet rejected, which makes the group invalid.
      for
        g <- gsOpt
        if ge != null && ge.groupControlNumber != g.groupControlNumber
      do
        gsHasErrors = true
        vc.onGroupError(gsToken, TransactionSyntaxError.ControlNumberMismatch)
        rejectGs("GE02 does not match GS06")

      // A count mismatch does not reject the group, so it can still be a ValidGroup; onGsEnd
      // reports it.
      if ge != null && ge.transactionCount != txns.size then
        gsHasErrors = true
      // The group is closed only after the GE checks, so their errors reach its acknowledgement.
      vc.onGsEnd(geTokenOpt)
    }

    // Only a parsed GS, a GE and no rejection give a ValidGroup; a GE count mismatch alone still
    // passes.
    val group =
      (gsOpt, geTokenOpt) match
        case (Some(gs), Some(_)) if !gsFatalRejected =>
          ValidGroup(
            gs.functionIdCode.code,
            gs.appSenderCode,
            gs.appReceiverCode,
            gs.version,
            gs.groupControlNumber,
            txns
          )

        case (Some(gs), _) =>
          InvalidGroup(gs.groupControlNumber, "Functional group rejected")

        case _ =>
          InvalidGroup(
            gsOpt.map(_.groupControlNumber).getOrElse("(unknown)"),
            "GS/GE missing or mis-matched"
          )

    (group, idx)

  /**
   * Reads GS01 to GS08 from elements 0 to 7, so the element list starts after the segment id. The
   * Option for-comprehension stops at the first failing field and reports just that one, e.g. a
   * bad GS01 together with a bad GS04 yields only the functional ID error. Sender, receiver and
   * control number are taken raw, without checks.
   */
  private def parseGsHeader(token: X12Token, vc: ValidationCollector): Option[GS] =
    if token.elements.length < 8 then
      vc.onError(
        X12ParseError(
          "GS",
          s"GS requires at least 8 elements, found ${token.elements.length}",
          token.segmentIndex,
          token.offset,
          token.raw
        )
      )
      None
    else
      val elems = token.elements
      for
        functionId <- FunctionalId
          .fromCode(elems(0).raw)
          .orElse {
            vc.onError(
              X12ParseError(
                "GS",
                s"Invalid functional ID code '${elems(0).raw}'",
                token.segmentIndex,
                token.offset,
                token.raw
              )
            ); None
          }
        agency <- ResponsibleAgency
          .fromCode(elems(6).raw)
          .orElse {
            vc.onError(
              X12ParseError(
                "GS",
                s"Invalid responsible agency code '${elems(6).raw}'",
                token.segmentIndex,
                token.offset,
                token.raw,
                Some(SegmentSyntaxError.MandatorySegmentMissing)
              )
            ); None
          }
        version <- X12Version
          .parse(elems(7).raw)
          .orElse {
            vc.onError(
              X12ParseError(
                "GS",
                s"Invalid X12 version '${elems(7).raw}'",
                token.segmentIndex,
                token.offset,
                token.raw
              )
            ); None
          }
        // Any date/time failure, from a wrong length to an impossible value such as month 13,
        // becomes None with one error.
        datetime <- parseGsDateTime(elems(3).raw, elems(4).raw).toOption
          .orElse {
            vc.onError(
              X12ParseError(
                "GS",
                s"Invalid GS date/time '${elems(3).raw} ${elems(4).raw}'",
                token.segmentIndex,
                token.offset,
                token.raw
              )
            ); None
          }
      yield GS(
        functionIdCode = functionId,
        appSenderCode = elems(1).raw,
        appReceiverCode = elems(2).raw,
        datetime = datetime,
        groupControlNumber = elems(5).raw,
        responsibleAgencyCode = agency,
        version = version
      )

  /**
   * Structural problems throw, and the caller decides how to report them. A non-numeric GE01 only
   * logs an error and yields a count of 0, so GE01 '1A' with one transaction then fails the count
   * comparison.
   */
  private def parseGeTrailer(
      token: X12Token,
      vc: ValidationCollector
  ): GE =
    if token.segmentId != "GE" then
      throw X12ParseError(
        token.segmentId,
        "parseGeTrailer called on non-GE segment",
        token.segmentIndex,
        token.offset,
        token.raw
      )

    if token.elements.length < 2 then
      throw X12ParseError(
        "GE",
        s"GE segment must have at least 2 elements, found ${token.elements.length}",
        token.segmentIndex,
        token.offset,
        token.raw
      )

    val elems = token.elements

    val transactionCount =
      elems(0).raw.toIntOption.getOrElse {
        vc.onError(
          X12ParseError(
            "GE",
            s"Invalid GE01 transaction count '${elems(0).raw}'",
            token.segmentIndex,
            token.offset,
            token.raw
          )
        )
        0
      }

    GE(
      transactionCount = transactionCount,
      groupControlNumber = elems(1).raw
    )

  /**
   * Closes a group that left the normal GE path, with gsRejected taking the place of
   * gsFatalRejected. When a GE token is given, a mismatched control number and a mismatched
   * transaction count each go to onGroupError, the count as SegmentCountMismatch.
   */
  private def finishGroup(
      gsOpt: Option[GS],
      geTokenOpt: Option[X12Token],
      transactions: Vector[Transaction],
      vc: ValidationCollector,
      gsToken: X12Token,
      nextIdx: Int,
      gsRejected: Boolean
  ): (FunctionalGroup, Int) =
    geTokenOpt.foreach { geToken =>
      val ge = parseGeTrailer(geToken, vc)

      for gs <- gsOpt do
        if ge.groupControlNumber != gs.groupControlNumber then
          vc.onGroupError(gsToken, TransactionSyntaxError.ControlNumberMismatch)
        if ge.transactionCount != transactions.size then
          vc.onGroupError(gsToken, TransactionSyntaxError.SegmentCountMismatch)
    }

    val group =
      (gsOpt, geTokenOpt) match
        case (Some(gs), Some(_)) if !gsRejected =>
          ValidGroup(
            gs.functionIdCode.code,
            gs.appSenderCode,
            gs.appReceiverCode,
            gs.version,
            gs.groupControlNumber,
            transactions
          )

        case (Some(gs), _) =>
          InvalidGroup(gs.groupControlNumber, "Functional group rejected")

        case _ =>
          InvalidGroup("(unknown)", "GS/GE missing or malformed")

    (group, nextIdx)

  /**
   * Joins date and time and reads them as a UTC instant, with any parse exception captured in the
   * Try. An 8-digit date with time '1230' takes the 12-character pattern and gives 12:30 UTC. A
   * 5-digit time gets the seconds pattern with no fraction and fails.
   */
  private def parseGsDateTime(date: String, time: String): Try[Instant] =
    Try {
      val fmt =
        // The time length picks the pattern: a 4-digit time with an 8-digit date forms 12
        // characters for yyyyMMddHHmm; longer times carry seconds, and a 7- or 8-digit time
        // adds tenths or hundredths of a second.
        if time.length == 4 then DateTimeFormatter.ofPattern("yyyyMMddHHmm")
        else DateTimeFormatter.ofPattern("yyyyMMddHHmmss" + "S" * (time.length - 6).max(0).min(2))

      LocalDateTime
        .parse(date + time, fmt)
        .toInstant(ZoneOffset.UTC)
    }
