/*
 * Parses one X12 transaction set that starts at an ST token. It checks the ST header, scans ahead
 * to the matching SE while counting segments, and checks SE01 and SE02. It then parses the body
 * segments into nodes and rewrites them into structs and HL levels using the canonical spec for
 * the document type. Each path reports to the ValidationCollector in this order: onStStart, then
 * any errors, then exactly one onStEnd. Fatal failures yield an InvalidTransaction and the index
 * where parsing resumes. Success yields a ValidTransaction.
 */
package co.pelnolix.x12
package parser

import co.pelnolix.x12.model.{InvalidTransaction, LogicalMeta, LogicalNode, LogicalOrigin, Node, SegmentSyntaxError, Transaction, TransactionSyntaxError, ValidTransaction, X12Version}
import co.pelnolix.x12.parser.model.{SE, ST, X12Token}
import co.pelnolix.x12.spec.CanonicalRegistry

object STParser:

  // Failed result: parsing resumes at idx
  inline private def abort(txn: Transaction, idx: Int): Left[StParseResult, Nothing] =
    // Sets seIdx and nextIdx to the same resume index. The Left stops the flatMap chain below.
    Left(StParseResult(txn, idx, idx))

  /**
   * Precondition: startIdx must index an ST token in tokens, or the first line throws.
   */
  def parseSt(tokens:List[X12Token], startIdx:Int, vc:ValidationCollector, version:X12Version): StParseResult = 
    val stToken = tokens(startIdx)
    vc.onStStart(stToken)

    // --- ST header ---
    val stEither: Either[StParseResult, ST] = parseStHeader(stToken) match
      case Some(st) => Right(st)
      case None =>
        vc.onError(X12ParseError("ST", "Invalid ST segment", stToken.segmentIndex, stToken.offset, stToken.raw))
        vc.onTransactionError(TransactionSyntaxError.StructuralError)
        vc.onStEnd(None)
        val txn = InvalidTransaction("(unknown)","(unknown)","Invalid ST segment (can't parse)")
        // Resumes just past the unreadable ST.
        abort(txn, startIdx + 1)

    val result = stEither.flatMap { st =>

      // --- Scan to SE, collecting segment count ---
      def scanToSE: Either[StParseResult,(X12Token,Int,Int)] =
        // The count starts at 1 so that ST itself is included, and the return adds 1 for SE.
        // Example: ST, BHT, NM1, SE counts BHT to 2, NM1 to 3, then returns 4 to compare with
        // SE01.
        var idx = startIdx + 1
        var segmentCount = 1
        while idx < tokens.length do
          tokens(idx).segmentId match
            case "SE" => return Right((tokens(idx), idx, segmentCount + 1))
            // An envelope segment before SE ends the scan. Resuming at idx lets the caller handle
            // that envelope token next.
            case "GE" | "IEA" | "GS" =>
              vc.onError(X12ParseError("SE", "Missing SE before group/interchange end",
                stToken.segmentIndex, stToken.offset, stToken.raw,
                Some(SegmentSyntaxError.SegmentMissing)))
              vc.onTransactionError(TransactionSyntaxError.StructuralError)
              vc.onStEnd(None)
              val txn = InvalidTransaction(st.transSetIdCode, st.transSetControlNumber, "Missing SE before group/interchange end")
              return abort(txn, idx)
            // Resumes at the new ST so it is parsed as its own transaction.
            case "ST" =>
              vc.onError(X12ParseError("ST", "Nested ST before SE",
                tokens(idx).segmentIndex, tokens(idx).offset, tokens(idx).raw,
                Some(SegmentSyntaxError.SegmentOutOfSequence)))
              vc.onTransactionError(TransactionSyntaxError.StructuralError)
              vc.onStEnd(None)
              val txn = InvalidTransaction(st.transSetIdCode, st.transSetControlNumber, "Nested ST before SE")
              return abort(txn, idx)
            case _ =>
              segmentCount += 1
              idx += 1
        // Reached only when the tokens run out, so idx equals tokens.length here.
        vc.onError(X12ParseError("SE", "Missing SE at end of transaction",
          stToken.segmentIndex, stToken.offset, stToken.raw,
          Some(SegmentSyntaxError.SegmentMissing)))
        vc.onTransactionError(TransactionSyntaxError.StructuralError)
        vc.onStEnd(None)
        val txn = InvalidTransaction(st.transSetIdCode, st.transSetControlNumber, "Missing SE at end of transaction")
        abort(txn, idx)

      scanToSE.flatMap { case (seToken, seIdx, segmentCount) =>

        // --- SE trailer ---
        val seEither: Either[StParseResult, SE] = parseSeTrailer(seToken) match
          case Some(se) => Right(se)
          case None =>
            vc.onError(X12ParseError("SE", "Invalid SE segment", seToken.segmentIndex, seToken.offset, seToken.raw))
            vc.onTransactionError(TransactionSyntaxError.StructuralError)
            vc.onStEnd(None)
            val txn = InvalidTransaction(st.transSetIdCode, st.transSetControlNumber, "Invalid SE segment (can't parse)")
            abort(txn, seIdx)

        seEither.flatMap { se =>
          // Count and control-number mismatches are recorded but not fatal, so parsing continues.
          if se.numIncludedSegments != segmentCount then
            vc.onError(X12ParseError("SE", s"SE01 ${se.numIncludedSegments} does not match actual count $segmentCount", seToken.segmentIndex, seToken.offset, seToken.raw))
            vc.onTransactionError(TransactionSyntaxError.SegmentCountMismatch)

          if st.transSetControlNumber != se.transSetControlNumber then
            vc.onError(X12ParseError("SE", "SE02 does not match ST02", seToken.segmentIndex, seToken.offset, seToken.raw))
            vc.onTransactionError(TransactionSyntaxError.ControlNumberMismatch)

          // --- Loop segments ---
          val bodyTokens = if seIdx > startIdx + 1 then tokens.slice(startIdx + 1, seIdx) else Nil
          val docType = st.transSetIdCode

          // SingleSegmentParser consumes tokens from the head and returns the rest. Each parsed
          // segment becomes a Node appended in order. The first Left ends the loop.
          def loop(toks:List[X12Token], nodes:List[Node] = Nil): Either[X12ParseError,List[Node]] = 
            toks match
              case Nil => 
                Right(nodes) 
              case tokens =>
                SingleSegmentParser(tokens(0).segmentId).parse(docType, tokens).flatMap( (parsedSeg, remainder) => 
                  loop(remainder, nodes :+ parser.SegmentParser.parse(parsedSeg) )
                )

          loop(bodyTokens) match
            case Left(e)      => 
              // The parse error reaches the collector only as a StructuralError and as the reason
              // text on the transaction.
              vc.onTransactionError(TransactionSyntaxError.StructuralError)
              vc.onStEnd(None)
              val txn = InvalidTransaction(st.transSetIdCode, st.transSetControlNumber, e.message)
              abort(txn, seIdx)

            case Right(nodes) => 
              // The root node holds the flat body nodes before any struct or HL grouping.
              val initial = LogicalNode("Transaction", Vector.empty, nodes.toVector, LogicalMeta(LogicalOrigin.ParserInferred, None))

              // --- Inject structs ---
              val canonical      = CanonicalRegistry.require(docType, version.major)
              val structuralIndex = StructuralIndexBuilder.from(canonical.spec)
              val structured     = parser.StructAssembler.findAndRewriteStructs(initial, structuralIndex)
              // An HL failure is not fatal. It records the error, falls back to initial (dropping
              // the struct rewrite as well), and still yields a ValidTransaction.
              val withHL         = parser.HLAssembler.findAndRewriteHL(structured, canonical.spec, structuralIndex).fold(
                e => 
                  vc.onTransactionError(TransactionSyntaxError.StructuralError)
                  vc.onError(X12ParseError("HL", e.message, stToken.segmentIndex, stToken.offset, stToken.raw, None))
                  initial,
                ok => ok
              )

              val txn = ValidTransaction(st.transSetIdCode, st.transSetControlNumber, withHL)
              vc.onStEnd(Some(seToken))
              // seIdx points at the SE token, and parsing resumes just after it.
              Right(StParseResult(txn, seIdx, seIdx + 1))
        }
      }
    }

    // Both branches hold a StParseResult, so the fold just unwraps whichever is present.
    result.fold(identity, identity)

  /**
   * ST01 and ST02 are required. A missing third element becomes an empty string.
   */
  private def parseStHeader(token:X12Token): Option[ST] =
    val e = token.elements
    if e.length < 2 then None
    else Some(ST(e(0).raw, e(1).raw, e.lift(2).map(_.raw).getOrElse("")))

  /**
   * SE01 must parse as an Int, or the SE is treated as invalid.
   */
  private def parseSeTrailer(token:X12Token): Option[SE] =
    val e = token.elements
    if e.length < 2 then None
    else e(0).raw.toIntOption.map(count => SE(count, e(1).raw))
