/*
 * Parses raw X12 interchange text and derives functional-acknowledgement data from it by two
 * independent routes. The parse route splits the interchange into raw segments and walks them with
 * tail-recursive scanners for interchange, group, transaction and trailer segments. Each control
 * check either stops with an X12ParseError (strict) or records an error code and continues
 * (permissive). The collected errors then become one rendered 997 transaction set per functional
 * group. The parseIRDoc route tokenizes the same text, hands envelope parsing to GSParser and
 * IEAParser through one shared ValidationCollector, and validates each ValidTransaction against
 * its canonical spec.
 */
package co.pelnolix.x12

import model._
import parser._
import X12Types._
import scala.annotation.tailrec

object X12Parser:
  /**
   * Every failure surfaces as a thrown exception: the ISA parser's error or the first Left from
   * the scan. In strict mode any control fault throws. In permissive mode most faults become
   * acknowledgement codes, but layout faults still throw, such as a missing IEA, a GS with too few
   * elements, an unknown GS01/GS08 or an IEA02 that differs from ISA13.
   */
  def parse(rawX12: String, mode: ParseMode = ParseMode.Normal): X12Envelope =
    // fold rethrows the Left error and unwraps the Right pair of ISA and segment list.
    val (isa, rawSegments) = ISAParser.parseIsaSegment(rawX12).fold(throw _, identity)
    val ctx                = ParseCtx(isa, rawSegments)
    // Only ParseMode.Permissive turns accumulation on; every other mode is strict.
    val policy             = ParsePolicy(permissive = mode == ParseMode.Permissive)

    // Scanning starts at index 1, so rawSegments(0) is never inspected by the scanners; groups are
    // accumulated in order.
    scanInterchange(ctx, policy, 1, Nil) match
      case Right(parsedGroups) =>
        // The envelope keeps only each transaction's raw text; the error lists gathered during
        // scanning feed only the acknowledgement passes below.
        val envelopeGroups = parsedGroups.map { g =>
          X12FunctionalGroup(
            functionalId = g.functionalId,
            appSender = g.appSender,
            appReceiver = g.appReceiver,
            version = g.version,
            controlNumber = g.controlNumber,
            transactions = g.txns.map(_.raw),
          )
        }
        // Acknowledgement is built in two passes: error lists are condensed into per-group state
        // first, then each group is rendered as a 997 transaction set.
        val ackState       = buildPass1AckState(parsedGroups)
        X12Envelope(isa = isa, functionalGroups = envelopeGroups, acks = render997Sts(ctx, ackState))
      case Left(err)           => throw err

  def parseAck997(tx: X12_ST): Ack997 =
    Ack997Parser.parse(tx)

  def parseTransaction(
    tx: X12_ST,
    spec: X12Specification,
    debug: Boolean = false,
  ): ParsedTransactionValidationResult =
    X12Validator.parseTransaction(tx, spec, debug)

  /**
   * Parses an interchange into the IRDoc document model: the envelope and groups through GSParser,
   * and each ValidTransaction validated against its canonical spec, with the AckSummary of both.
   */
  def parseIRDoc(rawX12: String, mode: ParseMode = ParseMode.Normal): IRDoc =
    // The collector is shared by ISAParser failure handling, GSParser and IEAParser, and its fatal
    // and interchange-level errors decide which IRDoc shape is returned.
    val vc = ValidationCollector(mode)
    ISAParser.parseIsaSegment(rawX12) match
      case Left(err) =>
        vc.onFatal(err)
        // The fatal error is placed ahead of the interchange errors in the returned vector.
        UndeterminedInterchange(vc.getFatal().toVector ++ vc.getInterchangeErrors(), vc.toSummary)
      case Right((isa, _)) =>
        val delimiters = X12Tokenizer.Delimiters(isa.elementSep, isa.subElementSep, isa.segmentTerminator)
        // Tokenizing starts at the first "ISA" so any leading text is ignored, and drop(1) removes
        // the first token so GSParser receives only the segments after it.
        val tokens     = X12Tokenizer.tokenize(X12_ST(rawX12.substring(rawX12.indexOf("ISA"))), delimiters).toList.drop(1)
        // ieaIdx is the token index where GSParser stopped; the token there, if any, is treated as
        // the IEA.
        val (groups, ieaIdx) = GSParser.parseGroups(tokens, vc)
        tokens.lift(ieaIdx) match
          case Some(iea) => IEAParser.parse(iea, isa, vc)
          // With no token at ieaIdx the interchange has no trailer, which is recorded as fatal and
          // makes the result an UndeterminedInterchange below.
          case None      => vc.onFatal(X12ParseError("IEA", "Missing IEA segment", ieaIdx + 1, rawX12.length, ""))
        // The acknowledgement summary is computed before the fatal check, so even an
        // UndeterminedInterchange carries spec-validation results for the groups that parsed.
        val ack = vc.toSummary.merge(validateGroups(groups))
        vc.getFatal() match
          case Some(fatal) => UndeterminedInterchange(fatal +: vc.getInterchangeErrors(), ack)
          case None =>
            val sender   = PartyId(isa.interchangeSenderIdQual, isa.interchangeSenderId)
            val receiver = PartyId(isa.interchangeReceiverIdQual, isa.interchangeReceiverId)
            ValidIRDoc(
              Interchange(sender, receiver, isa.interchangeControlNumber, groups, isa.usageIndicator,
                vc.getInterchangeErrors(), isa.interchangeControlVersion),
              ack
            )

  /**
   * One pipeline instance serves every call; structural validation runs before element validation
   * for each event stream.
   */
  private val irDocPipeline =
    validator.EventPipeline(Vector(validator.StructuralValidator, validator.ElementValidator))

  // One GsAckSummary per ValidGroup from the canonical-spec validation of its ValidTransactions;
  // other transactions keep an empty summary, so the collector's errors decide them on merge.
  private def validateGroups(groups: Vector[FunctionalGroup]): AckSummary =
    // Only ValidGroup entries get a summary; groups of any other kind contribute nothing here.
    val gsSummaries = groups.collect { case g: ValidGroup =>
      val sts = g.transactions.map { tx =>
        // The empty summary is the seed the pipeline folds errors into, and also the result for
        // transactions that are not ValidTransaction.
        val empty = StAckSummary(tx.transactionSetId, tx.controlNumber, Vector.empty, Vector.empty, gsRejected = false)
        tx match
          case ValidTransaction(txSetId, _, segments) =>
            // The spec is looked up by ST01 and the group's major version, so the same transaction
            // set id can resolve to different specs across versions.
            val spec   = co.pelnolix.x12.spec.CanonicalRegistry.require(txSetId, g.version.major).spec
            val events = validator.NavWalker.traverse(segments, spec)
            // Segment events are expanded to element values first and then to element events; the
            // pipeline folds them into the seed summary.
            irDocPipeline.run(validator.ElementEventExpander.expand(validator.ElementValueExpander.expand(events, spec)), empty)
          case _ => empty
      }
      val accepted = sts.count(_.accepted)
      // Worked example: three transactions with two accepted give AcceptedWithErrors with accepted
      // 2 and rejected 1; none accepted gives Rejected; an empty group counts as Accepted.
      val status =
        if sts.isEmpty then AckStatus.Accepted
        else if accepted == 0 then AckStatus.Rejected
        else if accepted == sts.size then AckStatus.Accepted
        else AckStatus.AcceptedWithErrors
      // Group-level error vectors stay empty here; only per-transaction results and counts come
      // from spec validation.
      GsAckSummary(g.functionalId, g.controlNumber, sts.size, accepted, sts.size - accepted, status, Vector.empty, Vector.empty, sts)
    }
    AckSummary(canAcknowledge = true, fatalError = None, functionalGroups = gsSummaries)

  /**
   * Passed unchanged to every scanner and consulted only through failOrAccumulate and the
   * permissive-only match cases.
   */
  final private case class ParsePolicy(permissive: Boolean)

  /**
   * Indexes into rawSegments are the positions reported in every X12ParseError from the scanners.
   */
  final private case class ParseCtx(isa: ISA, rawSegments: List[String]):
    val elementSep: String  = isa.elementSep.toString
    val segmentTerm: String = isa.segmentTerminator.toString

    /**
     * Returns the text before the first element separator, trimmed; with '*' as separator
     * "ST*850*0001" gives "ST", and a segment with no separator is returned whole.
     */
    def segId(seg: String): String =
      val i = seg.indexOf(isa.elementSep)
      if i >= 0 then seg.substring(0, i).trim else seg.trim

    def fields(seg: String): Array[String] =
      // The quoted pattern treats separators such as '*' or '|' literally, and limit -1 keeps
      // trailing empties, so "GE*1*" yields ["GE", "1", ""] and GE02 reads as blank rather than
      // absent.
      seg.split(java.util.regex.Pattern.quote(elementSep), -1)

  /**
   * The three error vectors map onto AK5 codes, AK3 segment entries and AK4 element entries when
   * the 997 is rendered.
   */
  final private case class ParsedTxn(
    transactionSetId: String,
    controlNumber: String,
    raw: X12_ST,
    transactionErrors: Vector[TransactionSyntaxError],
    segmentErrors: Vector[SegmentAckError997],
    elementErrors: Vector[ElementAckError997],
  )

  /**
   * groupErrors become the trailing codes of the group's AK9 segment.
   */
  final private case class ParsedGroup(
    functionalId: FunctionalId,
    appSender: String,
    appReceiver: String,
    version: X12Version,
    controlNumber: String,
    txns: List[ParsedTxn],
    groupErrors: Vector[TransactionSyntaxError],
  )

  /**
   * Pairs each functional identifier with the ST01 values it may carry; FuncAck is the only entry
   * with two values.
   */
  private object FunctionalIdTransactionSets:
    private val allowed: Map[FunctionalId, Set[String]] = Map(
      FunctionalId.PurchaseOrder        -> Set("850"),
      FunctionalId.PurchaseAck          -> Set("855"),
      FunctionalId.ShipNotice           -> Set("856"),
      FunctionalId.Invoice              -> Set("810"),
      FunctionalId.FuncAck              -> Set("997", "999"),
      FunctionalId.Eligibility          -> Set("270", "271"),
      FunctionalId.HealthClaim          -> Set("837"),
      FunctionalId.HealthPremium        -> Set("820"),
      FunctionalId.ClaimStatus          -> Set("277"),
      FunctionalId.Remittance           -> Set("835"),
      FunctionalId.ProductActivity      -> Set("852"),
      FunctionalId.LoadTender           -> Set("204"),
      FunctionalId.RateProposal         -> Set("206"),
      FunctionalId.TransportTender      -> Set("601"),
      FunctionalId.LoadTenderResponse   -> Set("990"),
      FunctionalId.ShipmentStatus       -> Set("214"),
      FunctionalId.WarehouseShipOrder   -> Set("940"),
      FunctionalId.WarehouseReceipt     -> Set("944"),
      FunctionalId.WarehouseShipAdvice  -> Set("945"),
      FunctionalId.PurchaseOrderChange  -> Set("860"),
      FunctionalId.PriceSalesCatalog    -> Set("832"),
      FunctionalId.DeliveryReturnBase   -> Set("894"),
      FunctionalId.DeliveryReturnAck    -> Set("895"),
      FunctionalId.BenefitEnrollment    -> Set("834"),
      FunctionalId.StudentRecord        -> Set("130"),
      FunctionalId.RevenueReceipt       -> Set("170"),
      FunctionalId.EnvironmentalReport  -> Set("179"),
    )

    def supports(functionalId: FunctionalId, transactionSetId: String): Boolean =
      // An identifier missing from the table yields None, and forall on None is true, so such
      // groups accept any ST01.
      allowed.get(functionalId).forall(_.contains(transactionSetId))

  /**
   * FoundSE gives the SE index; Boundary gives the index and id of the envelope segment reached
   * before any SE.
   */
  private enum TransactionTerminator:
    case FoundSE(seIdx: Int)
    case Boundary(idx: Int, segmentId: String)

  private def controlField(fields: Array[String], idx: Int): String =
    // A missing element reads as "", so short segments never throw here.
    fields.lift(idx).getOrElse("")

  private def isBlankField(fields: Array[String], idx: Int): Boolean =
    controlField(fields, idx).trim.isEmpty

  /**
   * A false condition returns the errors unchanged; a true one either appends code (permissive) or
   * fails with error (strict). error is by-name, so it is built only in the strict failure case.
   */
  private def failOrAccumulate(
    policy: ParsePolicy,
    condition: Boolean,
    error: => X12ParseError,
    code: TransactionSyntaxError,
    errors: Vector[TransactionSyntaxError],
  ): Either[X12ParseError, Vector[TransactionSyntaxError]] =
    if !condition then Right(errors)
    else if policy.permissive then Right(errors :+ code)
    else Left(error)

  private def duplicateControlNumberError(
    controlNumber: String,
    groupControlNumber: String,
    stIdx: Int,
    raw: String,
  ): X12ParseError =
    // The byte offset is always 0L; errors are located by segment index only.
    X12ParseError("ST", s"Duplicate ST02 ($controlNumber) within GS06 ($groupControlNumber)", stIdx, 0L, raw)

  private def unsupportedTransactionSetError(
    functionalId: FunctionalId,
    transactionSetId: String,
    stIdx: Int,
    raw: String,
  ): X12ParseError =
    X12ParseError("ST", s"ST01 ($transactionSetId) is not valid for GS01 (${functionalId.code})", stIdx, 0L, raw)

  /**
   * Positions are counted within the transaction with ST as 1, matching the ST-relative numbering
   * used in AK3.
   */
  private def segmentHasElementErrors(segmentId: String, segmentPosition: Int): SegmentAckError997 =
    SegmentAckError997(
      segmentId = segmentId,
      segmentPosition = segmentPosition,
      loopId = None,
      errorCode = SegmentSyntaxError.SegmentHasDataElementErrors.code,
    )

  private def missingSegmentError(segmentId: String, segmentPosition: Int): SegmentAckError997 =
    SegmentAckError997(
      segmentId = segmentId,
      segmentPosition = segmentPosition,
      loopId = None,
      errorCode = SegmentSyntaxError.MandatorySegmentMissing.code,
    )

  /**
   * An empty bad value is filtered to None, so AK4 leaves that element empty rather than holding
   * "".
   */
  private def elementError(
    segmentId: String,
    segmentPosition: Int,
    elementPosition: Int,
    error: ElementSyntaxError,
    badValue: Option[String] = None,
  ): ElementAckError997 =
    ElementAckError997(
      segmentId = segmentId,
      segmentPosition = segmentPosition,
      elementPosition = elementPosition,
      componentPosition = None,
      errorCode = error.code,
      badValue = badValue.filter(_.nonEmpty),
    )

  @tailrec
  private def scanInterchange(
    ctx: ParseCtx,
    policy: ParsePolicy,
    startIdx: Int,
    groups: List[ParsedGroup],
  ): Either[X12ParseError, List[ParsedGroup]] =
    // Running out of segments before an IEA fails even in permissive mode, citing the last
    // segment.
    if startIdx >= ctx.rawSegments.length then
      Left(X12ParseError(
        "IEA",
        "Missing IEA segment",
        ctx.rawSegments.length,
        0L,
        ctx.rawSegments.lastOption.getOrElse(""),
      ))
    else
      ctx.segId(ctx.rawSegments(startIdx)) match
        case "GS"  =>
          scanGroup(ctx, policy, startIdx) match
            case Left(err)           => Left(err)
            // nextIdx is the segment after GE, or in permissive mode the GS or IEA that closed the
            // group, so the loop resumes there.
            case Right((g, nextIdx)) => scanInterchange(ctx, policy, nextIdx, groups :+ g)
        case "IEA" =>
          // The observed group count is the number of groups scanned, including any closed without
          // a GE in permissive mode.
          validateIEA(ctx, policy, startIdx, groups.size) match
            case Left(err)    => Left(err)
            // Only a Left stops the scan here; the Boolean returned for a tolerated count mismatch
            // is not consulted.
            case Right(_)     =>
              // IEA must be the final segment; anything after it fails in both modes.
              if startIdx + 1 < ctx.rawSegments.length then
                Left(X12ParseError(
                  ctx.segId(ctx.rawSegments(startIdx + 1)),
                  "Unexpected segment after IEA",
                  startIdx + 1,
                  0L,
                  ctx.rawSegments(startIdx + 1),
                ))
              else Right(groups)
        case other =>
          Left(X12ParseError(other, "Unexpected segment at interchange level", startIdx, 0L, ctx.rawSegments(startIdx)))

  private def scanGroup(ctx: ParseCtx, policy: ParsePolicy, gsIdx: Int): Either[X12ParseError, (ParsedGroup, Int)] =
    val gsRaw    = ctx.rawSegments(gsIdx)
    val gsFields = ctx.fields(gsRaw)

    // Nine fields means the GS id plus the eight elements GS01 to GS08; fewer fail in both modes.
    if gsFields.length < 9 then
      Left(X12ParseError("GS", s"GS requires 8 elements, found ${gsFields.length - 1}", gsIdx, 0L, gsRaw))
    else
      val maybeId            = FunctionalId.fromCode(gsFields(1))
      val maybeVersion       = X12Version.parse(gsFields(8))
      val groupControlNumber = gsFields(6)

      // A blank GS06 is the one GS fault permissive mode tolerates; it seeds the group's error
      // list with StructuralError.
      failOrAccumulate(
        policy = policy,
        condition = groupControlNumber.trim.isEmpty,
        error = X12ParseError("GS", "GS06 is required", gsIdx, 0L, gsRaw),
        code = TransactionSyntaxError.StructuralError,
        errors = Vector.empty,
      ).flatMap { initialGroupErrors =>
        (maybeId, maybeVersion) match
          case (Some(functionalId), Some(version)) =>
            scanGroupBody(
              ctx = ctx,
              policy = policy,
              gsIdx = gsIdx,
              groupFunctionalId = functionalId,
              appSender = gsFields(2),
              appReceiver = gsFields(3),
              version = version,
              controlNumber = groupControlNumber,
              idx = gsIdx + 1,
              txns = Nil,
              groupErrors = initialGroupErrors,
              seenTransactionControlNumbers = Set.empty,
            )
          // An unrecognised GS01 or unparsable GS08 fails even in permissive mode, since the group
          // body cannot be typed without them.
          case _ =>
            Left(X12ParseError("GS", s"Invalid GS01 '${gsFields(1)}' or GS08 '${gsFields(8)}'", gsIdx, 0L, gsRaw))
      }

  @tailrec
  private def scanGroupBody(
    ctx: ParseCtx,
    policy: ParsePolicy,
    gsIdx: Int,
    groupFunctionalId: FunctionalId,
    appSender: String,
    appReceiver: String,
    version: X12Version,
    controlNumber: String,
    idx: Int,
    txns: List[ParsedTxn],
    groupErrors: Vector[TransactionSyntaxError],
    seenTransactionControlNumbers: Set[String],
  ): Either[X12ParseError, (ParsedGroup, Int)] =
    // Reaching the end without a GE is reported at the group's GS segment, not at the end of
    // input.
    if idx >= ctx.rawSegments.length then
      Left(X12ParseError("GE", "Missing GE at end of functional group", gsIdx, 0L, ctx.rawSegments(gsIdx)))
    else
      // Used only in permissive mode to end a group that lacks a GE: it adds StructuralError once
      // and returns the current index unconsumed, so the caller rescans the GS or IEA found there.
      def closeGroup(at: Int) =
        (
          ParsedGroup(
            functionalId = groupFunctionalId,
            appSender = appSender,
            appReceiver = appReceiver,
            version = version,
            controlNumber = controlNumber,
            txns = txns,
            groupErrors = (groupErrors :+ TransactionSyntaxError.StructuralError).distinct,
          ),
          at,
        )

      ctx.segId(ctx.rawSegments(idx)) match
        case "GE" =>
          // The declared GE01 is compared with the transactions kept so far, including those
          // recorded with errors in permissive mode.
          validateGE(ctx, policy, idx, controlNumber, txns.size) match
            case Left(err) => Left(err)
            case Right(geErrors) =>
              Right((
                ParsedGroup(
                  functionalId = groupFunctionalId,
                  appSender = appSender,
                  appReceiver = appReceiver,
                  version = version,
                  controlNumber = controlNumber,
                  txns = txns,
                  groupErrors = (groupErrors ++ geErrors).distinct,
                ),
                idx + 1,
              ))

        case "GS" if policy.permissive =>
          Right(closeGroup(idx))

        case "GS" =>
          Left(X12ParseError("GE", "Missing GE before next GS", idx, 0L, ctx.rawSegments(idx)))

        // Each ST is scanned to its SE or boundary, then checked against the group for a repeated
        // ST02 and for an ST01 the group's GS01 does not allow.
        case "ST" =>
          scanTransaction(ctx, policy, idx) match
            case Left(err) => Left(err)
            case Right((txn, nextIdx)) =>
              val raw = ctx.rawSegments(idx)
              // Blank control numbers are never treated as duplicates, since their absence was
              // already reported by scanTransaction.
              failOrAccumulate(
                policy = policy,
                condition = txn.controlNumber.trim.nonEmpty && seenTransactionControlNumbers.contains(txn.controlNumber),
                error = duplicateControlNumberError(txn.controlNumber, controlNumber, idx, raw),
                code = TransactionSyntaxError.StructuralError,
                errors = txn.transactionErrors,
              ) match
                case Left(err) => Left(err)
                case Right(txnErrors0) =>
                  // Recomputed for the AK3/AK4 entries below; it must stay identical to the
                  // condition passed to failOrAccumulate above, or the AK5 code and the AK4 detail
                  // would disagree.
                  val duplicateControlNumber =
                    txn.controlNumber.trim.nonEmpty && seenTransactionControlNumbers.contains(txn.controlNumber)
                  // A blank ST01 skips this check for the same reason a blank ST02 skips the
                  // duplicate check.
                  val unsupportedTransactionSet =
                    txn.transactionSetId.trim.nonEmpty &&
                      !FunctionalIdTransactionSets.supports(groupFunctionalId, txn.transactionSetId)

                  failOrAccumulate(
                    policy = policy,
                    condition = unsupportedTransactionSet,
                    error = unsupportedTransactionSetError(groupFunctionalId, txn.transactionSetId, idx, raw),
                    code = TransactionSyntaxError.UnsupportedTransactionSet,
                    errors = txnErrors0,
                  ) match
                    case Left(err) => Left(err)
                    case Right(txnErrors1) =>
                      // Only non-blank control numbers are remembered, so several transactions
                      // with blank ST02 never flag one another.
                      val updatedSeenControlNumbers =
                        if txn.controlNumber.trim.nonEmpty then seenTransactionControlNumbers + txn.controlNumber
                        else seenTransactionControlNumbers
                      // Either group-level fault marks ST at position 1 with a segment-level
                      // entry, deduplicated against one already added for blank ST01/ST02.
                      val segErrors =
                        if !duplicateControlNumber && !unsupportedTransactionSet then txn.segmentErrors
                        else (txn.segmentErrors :+ segmentHasElementErrors("ST", 1)).distinct
                      // Each fault adds its own AK4 with the offending value: ST02 for a duplicate
                      // and ST01 for an unsupported set, both as InvalidCodeValue.
                      val elemErrors =
                        (
                          txn.elementErrors ++
                            Option
                              .when(duplicateControlNumber)(
                                elementError("ST", 1, 2, ElementSyntaxError.InvalidCodeValue, Some(txn.controlNumber)))
                              .toVector ++
                            Option
                              .when(unsupportedTransactionSet)(
                                elementError("ST", 1, 1, ElementSyntaxError.InvalidCodeValue, Some(txn.transactionSetId)))
                              .toVector
                        ).distinct

                      // In permissive mode a duplicate or unsupported transaction is still kept,
                      // carrying the merged error lists.
                      scanGroupBody(
                        ctx = ctx,
                        policy = policy,
                        gsIdx = gsIdx,
                        groupFunctionalId = groupFunctionalId,
                        appSender = appSender,
                        appReceiver = appReceiver,
                        version = version,
                        controlNumber = controlNumber,
                        idx = nextIdx,
                        txns = txns :+ txn.copy(transactionErrors = txnErrors1.distinct, segmentErrors = segErrors, elementErrors = elemErrors),
                        groupErrors = groupErrors,
                        seenTransactionControlNumbers = updatedSeenControlNumbers,
                      )

        // Permissive mode treats an IEA inside a group as closing it without a GE; closeGroup
        // leaves the IEA for scanInterchange to validate.
        case "IEA" if policy.permissive =>
          Right(closeGroup(idx))

        case "IEA" =>
          Left(X12ParseError("GE", "Missing GE before IEA", idx, 0L, ctx.rawSegments(idx)))

        case other =>
          Left(X12ParseError(other, "Unexpected segment inside functional group", idx, 0L, ctx.rawSegments(idx)))

  private def scanTransaction(ctx: ParseCtx, policy: ParsePolicy, stIdx: Int): Either[X12ParseError, (ParsedTxn, Int)] =
    val stRaw    = ctx.rawSegments(stIdx)
    val stFields = ctx.fields(stRaw)
    // Missing elements read as "", so the transaction set id and control number may be blank in
    // permissive results.
    val st01     = controlField(stFields, 1)
    val st02     = controlField(stFields, 2)
    // At most one ST segment entry is produced even when both ST01 and ST02 are blank; each blank
    // still gets its own AK4.
    val stSegmentErrors =
      Vector(if isBlankField(stFields, 1) || isBlankField(stFields, 2) then Some(segmentHasElementErrors("ST", 1)) else None)
        .flatten
        .distinct
    val stElementErrors =
      (
        Option.when(isBlankField(stFields, 1))(elementError("ST", 1, 1, ElementSyntaxError.MandatoryElementMissing)).toVector ++
          Option.when(isBlankField(stFields, 2))(elementError("ST", 1, 2, ElementSyntaxError.MandatoryElementMissing)).toVector
      ).distinct

    // In strict mode a blank ST01 or ST02 fails before any search for the SE.
    failOrAccumulate(
      policy = policy,
      condition = isBlankField(stFields, 1),
      error = X12ParseError("ST", "ST01 is required", stIdx, 0L, stRaw),
      code = TransactionSyntaxError.StructuralError,
      errors = Vector.empty,
    ).flatMap { stErrors0 =>
      failOrAccumulate(
        policy = policy,
        condition = isBlankField(stFields, 2),
        error = X12ParseError("ST", "ST02 is required", stIdx, 0L, stRaw),
        code = TransactionSyntaxError.StructuralError,
        errors = stErrors0,
      ).flatMap { stErrors1 =>
        // Searching starts after the ST; locateTransactionTerminator fails with no index left only
        // when input ends, which stops parsing in both modes.
        locateTransactionTerminator(ctx, stIdx + 1) match
          case Left(err) => Left(err)
          case Right(TransactionTerminator.FoundSE(seIdx)) =>
            validateTransactionTrailer(
              ctx = ctx,
              policy = policy,
              stIdx = stIdx,
              st01 = st01,
              st02 = st02,
              stErrors = stErrors1,
              existingSegmentErrors = stSegmentErrors,
              existingElementErrors = stElementErrors,
              seIdx = seIdx,
            )
          case Right(TransactionTerminator.Boundary(nextIdx, _)) if policy.permissive =>
            // The raw transaction is rebuilt from ST up to but excluding the boundary segment,
            // re-adding the segment terminator after each one.
            val rawTxn = ctx.rawSegments.slice(stIdx, nextIdx).map(_ + ctx.segmentTerm).mkString
            // The missing SE is placed where it would have been: an ST at index 5 with a boundary
            // at 8 spans three segments, so SE is expected at position 8 - 5 + 1 = 4. Returning
            // nextIdx leaves the boundary segment to the caller.
            Right((
              ParsedTxn(
                transactionSetId = st01,
                controlNumber = st02,
                raw = X12_ST(rawTxn),
                transactionErrors = (stErrors1 :+ TransactionSyntaxError.StructuralError).distinct,
                segmentErrors = (stSegmentErrors :+ missingSegmentError("SE", nextIdx - stIdx + 1)).distinct,
                elementErrors = stElementErrors,
              ),
              nextIdx,
            ))
          case Right(TransactionTerminator.Boundary(nextIdx, boundarySegmentId)) =>
            Left(X12ParseError("SE", s"Missing SE for ST before $boundarySegmentId", nextIdx, 0L, ctx.rawSegments(nextIdx)))
      }
    }

  private def validateTransactionTrailer(
    ctx: ParseCtx,
    policy: ParsePolicy,
    stIdx: Int,
    st01: String,
    st02: String,
    stErrors: Vector[TransactionSyntaxError],
    existingSegmentErrors: Vector[SegmentAckError997],
    existingElementErrors: Vector[ElementAckError997],
    seIdx: Int,
  ): Either[X12ParseError, (ParsedTxn, Int)] =
    val seRaw    = ctx.rawSegments(seIdx)
    val seFields = ctx.fields(seRaw)
    val se01     = controlField(seFields, 1)
    val se02     = controlField(seFields, 2)
    // The count includes both ST and SE; an ST at index 3 and an SE at index 7 give 5.
    val observedSegCount = seIdx - stIdx + 1
    val declaredSegCount = se01.toIntOption
    // A count mismatch is judged only when SE01 parses as an Int; a non-numeric SE01 is reported
    // separately and never also counted as a mismatch.
    val declaredMismatch = declaredSegCount.exists(_ != observedSegCount)
    // && binds tighter than ||, so the final three conditions form one clause: SE02 differs from a
    // non-blank ST02. Any true condition adds one AK3 entry for SE at its observed position.
    val seNeedsAk4 =
      isBlankField(seFields, 1) || isBlankField(seFields, 2) ||
        (se01.trim.nonEmpty && se01.toIntOption.isEmpty) ||
        declaredMismatch ||
        st02.trim.nonEmpty && se02.trim.nonEmpty && se02 != st02
    val trailerSegmentErrors =
      if seNeedsAk4 then Vector(segmentHasElementErrors("SE", observedSegCount))
      else Vector.empty
    // Each check gives its own AK4 on SE: a blank element is MandatoryElementMissing, a
    // non-numeric SE01 is InvalidNumericValue, and a wrong count or control number is
    // InvalidCodeValue with the offending value.
    val trailerElementErrors =
      (
        Option.when(isBlankField(seFields, 1))(elementError("SE", observedSegCount, 1, ElementSyntaxError.MandatoryElementMissing)).toVector ++
          Option.when(isBlankField(seFields, 2))(elementError("SE", observedSegCount, 2, ElementSyntaxError.MandatoryElementMissing)).toVector ++
          Option.when(se01.trim.nonEmpty && se01.toIntOption.isEmpty)(
            elementError("SE", observedSegCount, 1, ElementSyntaxError.InvalidNumericValue, Some(se01))).toVector ++
          Option.when(declaredMismatch)(
            elementError("SE", observedSegCount, 1, ElementSyntaxError.InvalidCodeValue, Some(se01))).toVector ++
          Option.when(st02.trim.nonEmpty && se02.trim.nonEmpty && se02 != st02)(
            elementError("SE", observedSegCount, 2, ElementSyntaxError.InvalidCodeValue, Some(se02))).toVector
      ).distinct

    // These checks mirror the AK4 conditions above; in strict mode the first true one fails, in
    // permissive mode each appends its code to the errors carried over from ST.
    failOrAccumulate(
      policy = policy,
      condition = isBlankField(seFields, 1),
      error = X12ParseError("SE", "SE01 is required", seIdx, 0L, seRaw),
      code = TransactionSyntaxError.StructuralError,
      errors = stErrors,
    ).flatMap { seErrors0 =>
      failOrAccumulate(
        policy = policy,
        condition = isBlankField(seFields, 2),
        error = X12ParseError("SE", "SE02 is required", seIdx, 0L, seRaw),
        code = TransactionSyntaxError.StructuralError,
        errors = seErrors0,
      ).flatMap { seErrors1 =>
        failOrAccumulate(
          policy = policy,
          condition = se01.trim.nonEmpty && se01.toIntOption.isEmpty,
          error = X12ParseError("SE", s"SE01 ($se01) must be numeric", seIdx, 0L, seRaw),
          code = TransactionSyntaxError.StructuralError,
          errors = seErrors1,
        ).flatMap { seErrors2 =>
          // Appends SegmentCountMismatch rather than StructuralError, the only code that leaves a
          // transaction AcceptedWithErrors instead of Rejected.
          failOrAccumulate(
            policy = policy,
            condition = declaredMismatch,
            error = X12ParseError("SE", s"SE01 ($se01) does not match observed segment count ($observedSegCount)", seIdx, 0L, seRaw),
            code = TransactionSyntaxError.SegmentCountMismatch,
            errors = seErrors2,
          ).flatMap { seErrors3 =>
            // ST02 and SE02 are compared as exact strings, so differing whitespace or leading
            // zeros count as a mismatch.
            failOrAccumulate(
              policy = policy,
              condition = st02.trim.nonEmpty && se02.trim.nonEmpty && se02 != st02,
              error = X12ParseError("SE", s"SE02 ($se02) does not match ST02 ($st02)", seIdx, 0L, seRaw),
              code = TransactionSyntaxError.ControlNumberMismatch,
              errors = seErrors3,
            ).map { seErrors4 =>
              // The raw text runs from ST through SE inclusive, and scanning resumes at the
              // segment after SE.
              val rawTxn = ctx.rawSegments.slice(stIdx, seIdx + 1).map(_ + ctx.segmentTerm).mkString
              (
                ParsedTxn(
                  transactionSetId = st01,
                  controlNumber = st02,
                  raw = X12_ST(rawTxn),
                  transactionErrors = seErrors4.distinct,
                  segmentErrors = (existingSegmentErrors ++ trailerSegmentErrors).distinct,
                  elementErrors = (existingElementErrors ++ trailerElementErrors).distinct,
                ),
                seIdx + 1,
              )
            }
          }
        }
      }
    }

  @tailrec
  private def locateTransactionTerminator(ctx: ParseCtx, idx: Int): Either[X12ParseError, TransactionTerminator] =
    // Input ending before any SE or boundary fails in both modes, with an empty raw-segment field.
    if idx >= ctx.rawSegments.length then
      Left(X12ParseError("SE", "Missing SE for ST", idx, 0L, ""))
    else
      ctx.segId(ctx.rawSegments(idx)) match
        case "SE" =>
          Right(TransactionTerminator.FoundSE(idx))
        // Any envelope segment before an SE ends the search, so a following ST is never absorbed
        // into the current transaction.
        case "GE" | "GS" | "ST" | "IEA" =>
          Right(TransactionTerminator.Boundary(idx, ctx.segId(ctx.rawSegments(idx))))
        case _ =>
          locateTransactionTerminator(ctx, idx + 1)

  private def validateGE(
    ctx: ParseCtx,
    policy: ParsePolicy,
    geIdx: Int,
    expectedControl: String,
    observedTxCount: Int,
  ): Either[X12ParseError, Vector[TransactionSyntaxError]] =
    val geRaw    = ctx.rawSegments(geIdx)
    val geFields = ctx.fields(geRaw)
    val ge01     = controlField(geFields, 1)
    val ge02     = controlField(geFields, 2)

    // The for-comprehension stops at the first Left (strict); in permissive mode every check runs
    // and its codes accumulate.
    for
      geErrors0 <- failOrAccumulate(
        policy = policy,
        condition = isBlankField(geFields, 1),
        error = X12ParseError("GE", "GE01 is required", geIdx, 0L, geRaw),
        code = TransactionSyntaxError.StructuralError,
        errors = Vector.empty,
      )
      geErrors1 <- failOrAccumulate(
        policy = policy,
        condition = isBlankField(geFields, 2),
        error = X12ParseError("GE", "GE02 is required", geIdx, 0L, geRaw),
        code = TransactionSyntaxError.StructuralError,
        errors = geErrors0,
      )
      geErrors2 <- failOrAccumulate(
        policy = policy,
        condition = ge01.trim.nonEmpty && ge01.toIntOption.isEmpty,
        error = X12ParseError("GE", s"GE01 ($ge01) must be numeric", geIdx, 0L, geRaw),
        code = TransactionSyntaxError.StructuralError,
        errors = geErrors1,
      )
      // A blank or non-numeric GE01 gives None, so no count comparison follows; those cases were
      // reported above.
      declaredCount = ge01.toIntOption
      // Example: GE01 of "2" with three STs scanned yields SegmentCountMismatch in permissive mode
      // and a failure in strict mode.
      geErrors3 <- failOrAccumulate(
        policy = policy,
        condition = declaredCount.exists(_ != observedTxCount),
        error = X12ParseError("GE", s"GE01 ($ge01) does not match observed ST count ($observedTxCount)", geIdx, 0L, geRaw),
        code = TransactionSyntaxError.SegmentCountMismatch,
        errors = geErrors2,
      )
      // Skipped when either GE02 or GS06 is blank; otherwise compared as exact strings.
      geErrors4 <- failOrAccumulate(
        policy = policy,
        condition = ge02.trim.nonEmpty && expectedControl.trim.nonEmpty && ge02 != expectedControl,
        error = X12ParseError("GE", s"GE02 ($ge02) does not match GS06 ($expectedControl)", geIdx, 0L, geRaw),
        code = TransactionSyntaxError.ControlNumberMismatch,
        errors = geErrors3,
      )
    yield geErrors4.distinct

  private def validateIEA(
    ctx: ParseCtx,
    policy: ParsePolicy,
    ieaIdx: Int,
    observedGroupCount: Int,
  ): Either[X12ParseError, Boolean] =
    val ieaRaw    = ctx.rawSegments(ieaIdx)
    val ieaFields = ctx.fields(ieaRaw)
    // Three fields means the IEA id plus IEA01 and IEA02; fewer fail in both modes.
    if ieaFields.length < 3 then
      Left(X12ParseError("IEA", s"IEA requires 2 elements, found ${ieaFields.length - 1}", ieaIdx, 0L, ieaRaw))
    else
      // A non-numeric IEA01 gives None, which never counts as a mismatch and raises no error.
      val declaredGroups = ieaFields(1).toIntOption
      val countMismatch = declaredGroups.exists(_ != observedGroupCount)
      // IEA02 must equal ISA13 exactly, and this fails even in permissive mode.
      if ieaFields(2) != ctx.isa.interchangeControlNumber then
        Left(X12ParseError(
          "IEA",
          s"IEA02 (${ieaFields(2)}) does not match ISA13 (${ctx.isa.interchangeControlNumber})",
          ieaIdx,
          0L,
          ieaRaw,
        ))
      else if countMismatch && !policy.permissive then
        Left(X12ParseError("IEA", s"IEA01 (${ieaFields(1)}) does not match observed GS count ($observedGroupCount)", ieaIdx, 0L, ieaRaw))
      else
        // Reaching here, true means the count differed but permissive mode tolerated it.
        Right(countMismatch)

  final private case class AckTxnState(
    transactionSetId: String,
    controlNumber: String,
    transactionErrors: Vector[TransactionSyntaxError],
    segmentErrors: Vector[SegmentAckError997],
    elementErrors: Vector[ElementAckError997],
  ):
    /**
     * Status depends only on transactionErrors: any code other than SegmentCountMismatch rejects,
     * SegmentCountMismatch alone gives AcceptedWithErrors, and none gives Accepted. Segment and
     * element errors never change it.
     */
    def status: AckStatus =
      if transactionErrors.exists(_ != TransactionSyntaxError.SegmentCountMismatch) then AckStatus.Rejected
      else if transactionErrors.nonEmpty then AckStatus.AcceptedWithErrors
      else AckStatus.Accepted

  final private case class AckGroupState(
    functionalId: String,
    groupControlNumber: String,
    receivedCount: Int,
    acceptedCount: Int,
    rejectedCount: Int,
    status: AckStatus,
    groupErrors: Vector[TransactionSyntaxError],
    transactions: Vector[AckTxnState],
  )

  final private case class AckBuildState(functionalGroups: Vector[AckGroupState])

  /**
   * First pass: copies each transaction's error lists into AckTxnState and derives group counts
   * and status for rendering.
   */
  private def buildPass1AckState(groups: List[ParsedGroup]): AckBuildState =
    val groupStates = groups.map { g =>
      val txStates = g.txns.map { t =>
        AckTxnState(
          transactionSetId = t.transactionSetId,
          controlNumber = t.controlNumber,
          transactionErrors = t.transactionErrors,
          segmentErrors = t.segmentErrors,
          elementErrors = t.elementErrors,
        )
      }.toVector
      val rejectedCount = txStates.count(_.status == AckStatus.Rejected)
      // Accepted includes AcceptedWithErrors, so acceptedCount plus rejectedCount always equals
      // receivedCount.
      val acceptedCount = txStates.size - rejectedCount
      val groupStatus =
        // Example: one Rejected and one Accepted transaction give AcceptedWithErrors. An empty
        // group is Accepted unless it has group errors, in which case it is AcceptedWithErrors.
        if rejectedCount == txStates.size && txStates.nonEmpty then AckStatus.Rejected
        else if g.groupErrors.isEmpty && !txStates.exists(_.transactionErrors.nonEmpty) then AckStatus.Accepted
        else AckStatus.AcceptedWithErrors
      AckGroupState(
        functionalId = g.functionalId.code,
        groupControlNumber = g.controlNumber,
        receivedCount = txStates.size,
        acceptedCount = acceptedCount,
        rejectedCount = rejectedCount,
        status = groupStatus,
        groupErrors = g.groupErrors,
        transactions = txStates,
      )
    }.toVector
    AckBuildState(groupStates)

  /** Pass 2: render one 997 ST per functional group from [[AckBuildState]]. */
  private def render997Sts(ctx: ParseCtx, ack: AckBuildState): List[X12_ST] =
    // Control numbers run 0001, 0002 and so on in group order; %04d is a minimum width, so past
    // 9999 they grow to five digits.
    ack.functionalGroups.zipWithIndex.map { (gs, idx) =>
      render997StForGroup(ctx, gs, f"${idx + 1}%04d")
    }.toList

  private def render997StForGroup(ctx: ParseCtx, gs: AckGroupState, stControl: String): X12_ST =
    val e  = ctx.isa.elementSep
    val t  = ctx.isa.segmentTerminator
    val sb = new StringBuilder
    // Counts every segment appended through seg, which supplies the SE01 value at the end.
    var segCount             = 0
    // Every 997 segment except SE must go through seg, or SE01 would undercount.
    def seg(s: String): Unit = { sb.append(s); segCount += 1 }

    seg(s"ST${e}997${e}$stControl${t}")
    seg(s"AK1${e}${gs.functionalId}${e}${gs.groupControlNumber}${t}")

    gs.transactions.foreach { stx =>
      val status = stx.status
      seg(s"AK2${e}${stx.transactionSetId}${e}${stx.controlNumber}${t}")

      // Element errors are keyed by segment id and position so each is printed only under the AK3
      // for the same segment.
      val elementErrorsBySegment =
        stx.elementErrors.groupBy(err => (err.segmentId, err.segmentPosition))

      // Sorting by position, then id, then code keeps AK3 output deterministic regardless of the
      // order errors were collected.
      stx.segmentErrors
        .sortBy(err => (err.segmentPosition, err.segmentId, err.errorCode))
        .foreach { segErr =>
          // A missing loop id leaves the AK3 loop element empty rather than dropping it, keeping
          // later element positions fixed.
          val loopPart = segErr.loopId.getOrElse("")
          seg(s"AK3${e}${segErr.segmentId}${e}${segErr.segmentPosition}${e}${loopPart}${e}${segErr.errorCode}${t}")
          // Element errors whose segment has no matching AK3 entry produce no AK4; a missing
          // component position sorts as 0.
          elementErrorsBySegment
            .getOrElse((segErr.segmentId, segErr.segmentPosition), Vector.empty)
            .sortBy(err => (err.elementPosition, err.componentPosition.getOrElse(0), err.errorCode))
            .foreach { elemErr =>
              val compPart     = elemErr.componentPosition.map(_.toString).getOrElse("")
              val badValuePart = elemErr.badValue.getOrElse("")
              seg(s"AK4${e}${elemErr.elementPosition}${e}${compPart}${e}${elemErr.errorCode}${e}${badValuePart}${t}")
            }
        }

      val txCodes = stx.transactionErrors.map(_.code)
      // Each transaction error code becomes its own element after the status, joined with the
      // element separator.
      val ak5Tail =
        if txCodes.nonEmpty then s"$e${txCodes.mkString(e.toString)}"
        else ""
      seg(s"AK5${e}${status.code}$ak5Tail${t}")
    }

    val groupCodes = gs.groupErrors.map(_.code)
    val ak9Tail =
      if groupCodes.nonEmpty then s"$e${groupCodes.mkString(e.toString)}"
      else ""
    // AK9 carries group status and the received, accepted and rejected counts, followed by one
    // element per group error code.
    seg(s"AK9${e}${gs.status.code}${e}${gs.receivedCount}${e}${gs.acceptedCount}${e}${gs.rejectedCount}$ak9Tail${t}")

    // The +1 counts the SE itself; a group with one clean transaction emits ST, AK1, AK2, AK5 and
    // AK9, so SE01 is 6.
    val seCount = segCount + 1
    sb.append(s"SE${e}${seCount}${e}${stControl}${t}")
    X12_ST(sb.toString)
