package co.pelnolix.x12
package parser

import co.pelnolix.x12.model.*
import co.pelnolix.x12.parser.model.X12Token
import co.pelnolix.x12.validator.model.LoopCtx
import X12Tokenizer.Delimiters

object STTransactionParser:

  // Root path used for all transaction-level diagnostics — these live above any loop
  private val RootPath: Vector[LoopCtx] = Vector(LoopCtx("<ROOT>", 0, None))

  /** Parse one ST/SE transaction block.
    *
    * The block is tokenized with the default delimiters, so callers only need to pass the raw
    * ST text and the matched spec.
    *
    * If ST or SE can't be found, or the body can't be built into a structured transaction, the
    * problem is recorded as a diagnostic and no transaction is returned — no loop validation runs.
    *
    * Soft count/control-number mismatches are recorded as diagnostics but do NOT prevent
    * validation from running, because the token stream is still reliable enough for loop
    * routing and cardinality checking.
    */
  def parse(tx: X12Types.X12_ST, spec: X12Specification, debug: Boolean = false): ParsedTransactionValidationResult =
    val delimiters = Delimiters.default
    val tokens     = X12Tokenizer.tokenize(tx, delimiters)

    if debug then
      println(
        s"[debug] delimiters elem='${delimiters.elementSep}' sub='${delimiters.subElementSep}' " +
          s"seg='${delimiters.segmentTerm}' tokenCount=${tokens.size}"
      )

    val parseDiagnostics = Vector.newBuilder[ValidationDiagnostic]

    if tokens.isEmpty then
      parseDiagnostics += TransactionSyntaxDiagnostic(RootPath, TransactionSyntaxError.StructuralError, DiagnosticLocation.Unknown)
      // Return early because the checks below read tokens.head, which throws on an empty sequence.
      return ParsedTransactionValidationResult(
        transaction = None,
        validation = TransactionValidationResult(
          transactionSetId = spec.transactionSetId,
          controlNumber = "",
          passed = false,
          diagnostics = parseDiagnostics.result()
        )
      )

    val stTokenOpt = tokens.headOption.filter(_.segmentId == "ST")
    if stTokenOpt.isEmpty then
      parseDiagnostics += UnexpectedSegmentDiagnostic(
        RootPath,
        tokens.head.segmentId,
        DiagnosticLocation.atSegment(tokens.head.segmentIndex, tokens.head.offset, tokens.head.raw.length)
      )

    // The last SE is taken, so any earlier SE is treated as an ordinary body segment.
    val seIdx = tokens.lastIndexWhere(_.segmentId == "SE")
    if seIdx < 0 then
      parseDiagnostics += MissingSegmentDiagnostic(RootPath, "SE", tokens.length, DiagnosticLocation.Unknown)

    // When the first token is not ST, its elements are still read so the result carries some
    // identifiers. ST01 falls back to the spec's transaction set id.
    val stToken = stTokenOpt.getOrElse(tokens.head)
    val st01    = stToken.element(1).map(_.raw).getOrElse(spec.transactionSetId)
    val st02    = stToken.element(2).map(_.raw).getOrElse("")

    // Soft SE count/control checks — record diagnostic but keep going
    val seTokenOpt = if seIdx >= 0 then Some(tokens(seIdx)) else None
    seTokenOpt.foreach { se =>
      // ST through SE inclusive, assuming ST sits at index 0: for ST, three body segments and SE,
      // seIdx is 4, so 5 is compared with SE01. Segments after SE are not counted.
      val observedCount = seIdx + 1
      val declaredCount = se.element(1).map(_.raw).flatMap(_.toIntOption)
      val se02          = se.element(2).map(_.raw).getOrElse("")

      declaredCount.foreach { declared =>
        if declared != observedCount then
          parseDiagnostics += TransactionSyntaxDiagnostic(
            RootPath,
            TransactionSyntaxError.SegmentCountMismatch,
            DiagnosticLocation.atSegment(se.segmentIndex, se.offset, se.raw.length)
          )
      }
      // The check is skipped when either control number is missing or empty, so an absent ST02 or
      // SE02 is never reported as a mismatch.
      if st02.nonEmpty && se02.nonEmpty && st02 != se02 then
        parseDiagnostics += TransactionSyntaxDiagnostic(
          RootPath,
          TransactionSyntaxError.ControlNumberMismatch,
          DiagnosticLocation.atSegment(se.segmentIndex, se.offset, se.raw.length)
        )

      // Record the first trailing segment after SE, without stopping the parse
      if seIdx < tokens.length - 1 then
        // Only the first trailing segment is reported.
        val trailing = tokens(seIdx + 1)
        parseDiagnostics += UnexpectedSegmentDiagnostic(
          RootPath,
          trailing.segmentId,
          DiagnosticLocation.atSegment(trailing.segmentIndex, trailing.offset, trailing.raw.length)
        )
    }

    // Build structured transaction from the tokens between ST and SE.
    // Only attempted when both ST and SE were found.
    val transaction: Option[X12Transaction] =
      if stTokenOpt.nonEmpty && seIdx >= 0 then
        // This is reached only when token 0 is ST, so seIdx is at least 1. The slice excludes ST,
        // SE and anything after SE.
        val bodyTokens = if seIdx > 0 then tokens.slice(1, seIdx).toList else Nil
        buildStructuredTransaction(bodyTokens, spec) match
          case Left(err) =>
            parseDiagnostics += TransactionSyntaxDiagnostic(
              RootPath,
              TransactionSyntaxError.StructuralError,
              DiagnosticLocation.atSegment(err.segmentIndex, err.offset.toInt, err.raw.length)
            )
            None
          case Right(segments) =>
            Some(X12Transaction(st01, st02, segments))
      else None

    // Run validation if we have a transaction, regardless of parse diagnostics,
    // as long as we found ST and SE (so we know the document boundaries).
    val result = transaction match
      case None =>
        // Couldn't even build the transaction — can't validate
        TransactionValidationResult(
          transactionSetId = st01,
          controlNumber = st02,
          passed = false,
          diagnostics = parseDiagnostics.result()
        )
      case Some(txn) =>
        // Index tokens by segment index so the validator can locate its diagnostics.
        val tokenMap    = tokens.map(t => t.segmentIndex -> t).toMap
        val semantic    = X12Validator.validateTransaction(txn, spec, tokenMap, debug)
        val parseDiags  = parseDiagnostics.result()
        // distinct drops diagnostics reported by both the parser and the validator, keeping the
        // first occurrence.
        val merged      = (parseDiags ++ semantic.diagnostics).distinct
        semantic.copy(
          passed      = parseDiags.isEmpty && semantic.passed,
          diagnostics = merged
        )

    ParsedTransactionValidationResult(
      transaction = transaction,
      validation  = result
    )

  private def buildStructuredTransaction(
    bodyTokens: List[X12Token],
    spec: X12Specification
  ): Either[X12ParseError, LogicalNode] =
    // Parse each body token into a node, keeping token order
    def parseBody(
      toks: List[X12Token],
      nodes: List[Node] = Nil
    ): Either[X12ParseError, List[Node]] =
      toks match
        case token :: rest =>
          // Recursion continues on the remainder the parser returns, not on rest. The first error
          // stops the whole body parse.
          SingleSegmentParser(token.segmentId).parse(spec.transactionSetId, token :: rest).flatMap {
            case (parsedSeg, remainder) =>
              parseBody(remainder, nodes :+ SegmentParser.parse(parsedSeg))
          }
        case _ =>
          Right(nodes)

    parseBody(bodyTokens).flatMap { parsedNodes =>
      val initial = LogicalNode(
        "Transaction",
        Vector.empty,
        parsedNodes.toVector,
        LogicalMeta(LogicalOrigin.ParserInferred, None)
      )
      val structuralIndex = StructuralIndexBuilder.from(spec)
      val withStructs     = StructAssembler.findAndRewriteStructs(initial, structuralIndex)
      HLAssembler.findAndRewriteHL(withStructs, spec, structuralIndex)
    }
