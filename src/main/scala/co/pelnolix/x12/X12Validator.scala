/*
 * Checks a parsed X12 transaction against a specification by gathering diagnostics from four
 * sources and merging them: problems in the spec itself, structural events from NavWalker, element
 * checks on matched spec/node pairs, and the CTT count check. NavWalker runs once, and its events
 * feed both the structural mapping and the element pass. A token map keyed by segment position is
 * passed through every stage so diagnostics can carry source offsets and lengths. When a token is
 * absent, locations fall back to position-only forms. Whether the transaction passes is decided
 * only after merging, by isBlocking.
 */
package co.pelnolix.x12

import model.*
import spec.*
import validator.*
import validator.model.*
import parser.model.X12Token

object X12Validator:

  /**
   * A one-level base path, used as the root for the spec-shape walk and as the path of the CTT
   * count diagnostic.
   */
  private val RootPath = Vector(LoopCtx("<ROOT>", 0, None))

  /** Validate a parsed X12 transaction against an X12Specification.
    *
    * Checks the spec's own shape, runs the NavWalker structural walk (missing/unexpected
    * segments, repeat overflows, rule violations), validates the elements of each Matched
    * (NodeSpec, Node) pair (presence, data type, length, code list) and compares the
    * `CTT01` count against the configured anchor segment count. The transaction passes when
    * none of the collected diagnostics is blocking.
    */
  def validateTransaction(tx: X12Transaction, spec: X12Specification, debug: Boolean = false ): TransactionValidationResult =
    // With an empty token map no token is ever found, so every location is position-only or
    // Unknown.
    validateTransaction(tx, spec, Map.empty, debug)

  def validateTransaction(
      tx: X12Transaction,
      spec: X12Specification,
      tokensBySegmentIndex: Map[Int, X12Token],
      debug: Boolean
  ): TransactionValidationResult =
    val specDiagnostics = validateSpecShape( spec )
    val segmentEvents = NavWalker.traverse( tx.segments, spec, debug )
    // The distinct here removes equal diagnostics that separate events produce, before the element
    // diagnostics are added.
    val structuralDiagnostics = segmentEvents.flatMap( e => eventToDiagnostics( e, spec, tokensBySegmentIndex ) ).distinct
    val elementDiagnostics    = semanticElementDiagnostics( segmentEvents, spec, tokensBySegmentIndex )
    val cttDiagnostics        = applyCttCheck( tx, spec, tokensBySegmentIndex )
    // The second distinct removes equal diagnostics that come from different sources, for example
    // the same missing segment reported twice.
    val diagnostics           = (specDiagnostics ++ structuralDiagnostics ++ elementDiagnostics ++ cttDiagnostics).distinct
    // An empty diagnostics vector yields passed = true, and a single blocking entry makes it
    // false.
    TransactionValidationResult(
      transactionSetId = tx.transactionSetId,
      controlNumber = tx.controlNumber,
      passed = !diagnostics.exists( isBlocking ),
      diagnostics = diagnostics
    )

  /** Parse and validate a single ST transaction with the STTransactionParser.
    */
  def parseTransaction(tx: X12Types.X12_ST, spec: X12Specification, debug: Boolean = false): ParsedTransactionValidationResult =
    // Delegates entirely to STTransactionParser, so none of the checks in this object run on this
    // path.
    co.pelnolix.x12.parser.STTransactionParser.parse(tx, spec, debug)

  private def semanticElementDiagnostics(
      events: Vector[NavEvent],
      spec: X12Specification,
      tokensBySegmentIndex: Map[Int, X12Token]
  ): Vector[ValidationDiagnostic] =
    // Only Matched events add diagnostics, and only when a segment spec is paired with a
    // SegmentNode or a loop spec with a LogicalNode. Any other pairing yields nothing.
    events.flatMap {
      case Matched( path, ss: SegmentNodeSpec, sn: SegmentNode, _, _ ) =>
        validateSegmentElements( path, ss, sn, spec, tokensBySegmentIndex )
      case Matched( path, ls: LoopNodeSpec, ln: LogicalNode, _, _ ) =>
        validateLoopElements( path, ls, ln, spec, tokensBySegmentIndex )
      case _ => Vector.empty
    }

  /** Walk the spec tree and flag spec-authoring problems: segments or loops without elements
    * and ID elements without a code list reference.
    */
  private def validateSpecShape(spec: X12Specification): Vector[ValidationDiagnostic] =
    // Each level appends a LoopCtx carrying the node id and its index among its siblings. The walk
    // recurses only into loop bodies, because segments have no children.
    def walk(nodes: Vector[NodeSpec], path: Vector[LoopCtx]): Vector[ValidationDiagnostic] =
      nodes.zipWithIndex.flatMap {
        case (s: SegmentNodeSpec, idx) =>
          val segPath = path :+ LoopCtx( s.id, idx, None )
          val emptyDiag = if s.elements.isEmpty then Vector( EmptySegmentSpecDiagnostic( segPath, s.id ) ) else Vector.empty
          val idDiags = s.elements.collect {
            // An ID element is flagged only when it has no codeListRef. Whether the referenced
            // list exists in spec.codeLists is not checked here.
            case es if es.dataType == X12Type.ID && es.codeListRef.isEmpty =>
              IdElementMissingCodeListDiagnostic( segPath, s.id, es.id.value )
          }
          emptyDiag ++ idDiags
        case (l: LoopNodeSpec, idx) =>
          val loopPath = path :+ LoopCtx( l.id, idx, None )
          // Loops without elements are reported with the same EmptySegmentSpecDiagnostic type that
          // segments use.
          val emptyDiag = if l.elements.isEmpty then Vector( EmptySegmentSpecDiagnostic( loopPath, l.id ) ) else Vector.empty
          val idDiags = l.elements.collect {
            case es if es.dataType == X12Type.ID && es.codeListRef.isEmpty =>
              IdElementMissingCodeListDiagnostic( loopPath, l.id, es.id.value )
          }
          emptyDiag ++ idDiags ++ walk( l.body, loopPath )
      }.toVector
    walk( spec.root, RootPath )

  /**
   * Each spec element is checked in ordinal order, and only the first failing stage is reported.
   * An absent or empty value is reported only when the element is Required, then come the data
   * type, the length and the code list. For example, with min 2 and max 2, a value "ABC" that
   * passes the type check gets a length diagnostic and is never checked against the code list.
   */
  private def validateLoopElements(
      path: Vector[LoopCtx],
      loopSpec: LoopNodeSpec,
      loopNode: LogicalNode,
      spec: X12Specification,
      tokensBySegmentIndex: Map[Int, X12Token]
  ): Vector[ValidationDiagnostic] =
    // An ordinal missing from the node and an ordinal present with an empty value are treated the
    // same way in the match below.
    val valuesByOrdinal = ElementOrdinals.fieldByOrdinal( loopNode.fields ).view.mapValues( _.value ).toMap
    val orderedElements = ElementOrdinals.ordered( loopSpec.id, loopSpec.elements )
    // The token is looked up by the node's meta.position, which is assumed to be the same key as
    // the map's segment index.
    val tokenOpt        = tokensBySegmentIndex.get( loopNode.meta.position )
    orderedElements.flatMap {
      case (elemSpec, ordinal) if !valuesByOrdinal.contains( ordinal ) =>
        if elemSpec.presence == Presence.Required then Vector( MissingElementDiagnostic( path, loopSpec.id, ordinal, elementLocation( tokenOpt, loopNode.meta.position, ordinal ) ) )
        else Vector.empty
      case (elemSpec, ordinal) =>
        val value = valuesByOrdinal( ordinal )
        if value.isEmpty then
          if elemSpec.presence == Presence.Required then
            Vector(
              MissingElementDiagnostic( path, loopSpec.id, ordinal, elementLocation( tokenOpt, loopNode.meta.position, ordinal ) )
            )
          else Vector.empty
        else
          // This is None for non-ID types and for ID elements without a ref. A ref whose string
          // key is absent from spec.codeLists throws MissingCodeListException, which ends the
          // whole validation call instead of adding a diagnostic.
          val allowedCodes = if elemSpec.dataType != X12Type.ID then None
                             else
                               elemSpec.codeListRef.map { segRef =>
                                 spec.codeLists.getOrElse( segRef.toString, throw MissingCodeListException( loopSpec.id, elemSpec.id.toString ) )
                               }
          val loc = elementLocation( tokenOpt, loopNode.meta.position, ordinal )
          // validate returns Some when the value fails its data type, and that Some becomes the
          // type diagnostic.
          val typeDiag = elemSpec.dataType
            .validate( value )
            .map( _ => InvalidElementTypeDiagnostic( path, loopSpec.id, ordinal, elemSpec.dataType, value, loc ) )
          // Length bounds are inclusive, so a value of length equal to minLength or maxLength
          // passes.
          typeDiag.toVector ++
            (if typeDiag.isEmpty then
              if value.length < elemSpec.minLength || value.length > elemSpec.maxLength then
                Vector( InvalidElementLengthDiagnostic( path, loopSpec.id, ordinal, value.length, elemSpec.minLength, elemSpec.maxLength, loc ) )
              else if allowedCodes.exists( codes => !codes.contains( value ) ) then
                Vector( InvalidElementCodeDiagnostic( path, loopSpec.id, ordinal, value, loc ) )
              else Vector.empty
            else Vector.empty)
    }

  /**
   * Same logic as validateLoopElements, applied to a SegmentNode. The two bodies are separate
   * copies, so a change made to one is not applied to the other.
   */
  private def validateSegmentElements(
      path: Vector[LoopCtx],
      segSpec: SegmentNodeSpec,
      segNode: SegmentNode,
      spec: X12Specification,
      tokensBySegmentIndex: Map[Int, X12Token]
  ): Vector[ValidationDiagnostic] =
    val valuesByOrdinal = ElementOrdinals.fieldByOrdinal( segNode.fields ).view.mapValues( _.value ).toMap
    val orderedElements = ElementOrdinals.ordered( segSpec.id, segSpec.elements )
    val tokenOpt        = tokensBySegmentIndex.get( segNode.meta.position )
    orderedElements.flatMap {
      case (elemSpec, ordinal) if !valuesByOrdinal.contains( ordinal ) =>
        if elemSpec.presence == Presence.Required then Vector( MissingElementDiagnostic( path, segSpec.id, ordinal, elementLocation( tokenOpt, segNode.meta.position, ordinal ) ) )
        else Vector.empty
      case (elemSpec, ordinal) =>
        val value = valuesByOrdinal( ordinal )
        if value.isEmpty then
          if elemSpec.presence == Presence.Required then
            Vector(
              MissingElementDiagnostic( path, segSpec.id, ordinal, elementLocation( tokenOpt, segNode.meta.position, ordinal ) )
            )
          else Vector.empty
        else
          val allowedCodes = if elemSpec.dataType != X12Type.ID then None
                             else
                               elemSpec.codeListRef.map { segRef =>
                                 spec.codeLists.getOrElse( segRef.toString, throw MissingCodeListException( segSpec.id, elemSpec.id.toString ) )
                               }
          val loc = elementLocation( tokenOpt, segNode.meta.position, ordinal )
          val typeDiag = elemSpec.dataType
            .validate( value )
            .map( _ => InvalidElementTypeDiagnostic( path, segSpec.id, ordinal, elemSpec.dataType, value, loc ) )
          typeDiag.toVector ++
            (if typeDiag.isEmpty then
              if value.length < elemSpec.minLength || value.length > elemSpec.maxLength then
                Vector( InvalidElementLengthDiagnostic( path, segSpec.id, ordinal, value.length, elemSpec.minLength, elemSpec.maxLength, loc ) )
              else if allowedCodes.exists( codes => !codes.contains( value ) ) then
                Vector( InvalidElementCodeDiagnostic( path, segSpec.id, ordinal, value, loc ) )
              else Vector.empty
            else Vector.empty)
    }

  private def eventToDiagnostics(
      e: NavEvent,
      spec: X12Specification,
      tokensBySegmentIndex: Map[Int, X12Token]
  ): Vector[ValidationDiagnostic] =
    e match
      case MissingSpec( path, specNode, specIndex ) =>
        // When the spec index is unknown it is reported as -1, and the location is always Unknown.
        Vector( MissingSegmentDiagnostic( path, specNode.id, specIndex.getOrElse( -1 ), DiagnosticLocation.Unknown ) )
      case UnexpectedNode( path, node, _ ) =>
        Vector( UnexpectedSegmentDiagnostic( path, node.id, segmentLocationFromNode( node, tokensBySegmentIndex ) ) )
      case MaxOccursExceeded( path, id, max, actual, _, _ ) =>
        // isLoopId searches the entire spec tree by id, ignoring the event's path. Any id that
        // matches a loop anywhere is therefore reported as a loop repeat.
        if isLoopId( spec.root, id ) then Vector( LoopRepeatExceeded( path, id, actual, max, DiagnosticLocation.Unknown ) )
        else Vector( SegmentRepeatExceeded( path, id, actual, max, DiagnosticLocation.Unknown ) )
      case SegmentRuleViolated( path, segId, rule, _, _, segmentPos ) =>
        // The location comes from the token at segmentPos. Unlike segmentLocationFromNode, there
        // is no position-only fallback here: if no token is found, the location is Unknown.
        val loc = segmentPos
          .flatMap( tokensBySegmentIndex.get )
          .map( t => DiagnosticLocation.atSegment( t.segmentIndex, t.offset, t.raw.length ) )
          .getOrElse( DiagnosticLocation.Unknown )
        Vector( RuleViolationDiagnostic( path, segId, rule.id, rule.severity, loc ) )
      // Matched events and any other event kinds yield no structural diagnostics.
      case _ => Vector.empty

  private def segmentLocationFromNode(
      node: Node,
      tokensBySegmentIndex: Map[Int, X12Token]
  ): DiagnosticLocation =
    // A SegmentNode with a token gets the token's offset and length, and one without a token gets
    // only its position. A LogicalNode always gets its position only.
    node match
      case sn: SegmentNode =>
        tokensBySegmentIndex
          .get( sn.meta.position )
          .map( t => DiagnosticLocation.atSegment( t.segmentIndex, t.offset, t.raw.length ) )
          .getOrElse( DiagnosticLocation.atSegment( sn.meta.position ) )
      case ln: LogicalNode =>
        DiagnosticLocation.atSegment( ln.meta.position )
      case _ =>
        DiagnosticLocation.Unknown

  private def elementLocation(
      tokenOpt: Option[X12Token],
      segmentIndex: Int,
      elementOrdinal: Int
  ): DiagnosticLocation =
    // Three fallbacks apply in order. The first is the span of the element inside the token. If
    // the token has no element at that ordinal, the span of the whole segment is used. With no
    // token at all, only the indices are given.
    tokenOpt
      .flatMap( _.element( elementOrdinal ).map( e => DiagnosticLocation.atElement( segmentIndex, elementOrdinal, e.offset, e.raw.length ) ) )
      .orElse( tokenOpt.map( t => DiagnosticLocation.atElement( segmentIndex, elementOrdinal, t.offset, t.raw.length ) ) )
      .getOrElse( DiagnosticLocation.atElement( segmentIndex, elementOrdinal ) )

  private def isLoopId( nodes: Vector[NodeSpec], id: String ): Boolean =
    nodes.exists {
      // Segments never match; only loop ids do, at any depth.
      case l: LoopNodeSpec => l.id == id || isLoopId( l.body, id )
      case _               => false
    }

  /** If the spec declares a `cttCountSegmentId`, walk the transaction for nodes with that id,
    * read the first CTT segment's CTT01 value, and emit a transaction-scope error if they differ.
    * Returns no diagnostics when:
    *   - the spec does not configure a CTT anchor,
    *   - there is no CTT segment in the transaction, or
    *   - the CTT01 field is missing / non-numeric.
    */
  private def applyCttCheck(
      tx: X12Transaction,
      spec: X12Specification,
      tokensBySegmentIndex: Map[Int, X12Token]
  ): Vector[ValidationDiagnostic] =
    spec.cttCountSegmentId match
      case None => Vector.empty
      case Some(anchorId) =>
        // The item count covers every anchor segment or loop found in tx.segments. For example, three
        // anchor segments with CTT01 "2" give one StructuralError at the CTT segment, while CTT01
        // "03" parses to 3 and passes.
        val itemCount        = NodeNav.flattenedNodes( tx.segments ).count( _.id == anchorId )
        // Only the first CTT segment found is used, so a later CTT segment is never compared.
        val cttSegmentOpt    = NodeNav.findFirstSegment( tx.segments, "CTT" )
        cttSegmentOpt match
          case None => Vector.empty
          case Some( cttSegment ) =>
            // CTT01 is found by field id rather than by ordinal, and an empty value is treated as
            // missing.
            val ctt01Opt = cttSegment.fields.find( _.id == "CTT01" ).map( _.value ).filter( _.nonEmpty )
            // toIntOption also returns None for a value beyond Int range, so that case produces no
            // diagnostic either.
            ctt01Opt.flatMap( _.toIntOption ) match
              case Some( parsedCount ) if parsedCount != itemCount =>
                val loc = tokensBySegmentIndex
                  .get( cttSegment.meta.position )
                  .map( t => DiagnosticLocation.atSegment( t.segmentIndex, t.offset, t.raw.length ) )
                  .getOrElse( DiagnosticLocation.atSegment( cttSegment.meta.position ) )
                // The diagnostic records neither the expected count nor the actual one. It carries
                // only the root path, StructuralError and the CTT location.
                Vector(
                  TransactionSyntaxDiagnostic(
                    RootPath,
                    TransactionSyntaxError.StructuralError,
                    loc
                  )
                )
              case _ => Vector.empty

  private def isBlocking( d: ValidationDiagnostic ): Boolean =
    // Every diagnostic type other than a rule violation blocks, including spec-shape problems. A
    // rule violation blocks only at ERROR severity.
    d match
      case r: RuleViolationDiagnostic => r.severity == RuleSeverity.ERROR
      case _                          => true
