package co.pelnolix.x12
package parser

import co.pelnolix.x12.model.*
import co.pelnolix.x12.model.spec.LoopNodeSpec
import co.pelnolix.x12.parser.model.StructuralIndex

/** Hierarchical Loop (HL) assembly — X12-specific post-parse transform.
  *
  * HL loops may arrive as flat sibling groups in the wire format, encoding the hierarchy implicitly via HL01 (ID) and HL02 (parent ID) back-references. The parser emits such
  * HL groups as flat siblings at the enclosing loop level; this object reassembles them into a hierarchy.
  */
object HLAssembler:

  /** Detect HL loop children in a logical node and reassemble them hierarchically.
    *
    * Mutates nothing — returns a copy of `tx` with children restructured.
    */
  def findAndRewriteHL(tx: LogicalNode, spec: X12Specification, structuralIndex: StructuralIndex): Either[X12ParseError, LogicalNode] =
    val hasHL = tx.children.exists(isHL)
    if !hasHL then Right(tx)
    else
      // The loop spec only has to exist; its contents are not used.
      val hlLoopOpt = spec.root.collectFirst { case l: LoopNodeSpec if l.id == "HL" => l }
      hlLoopOpt match
        case None =>
          Left(X12ParseError("HL", s"No HL loop defined in canonical spec for ${spec.transactionSetId}", 0, 0L, ""))
        case Some(_) =>
          // With no terminators, every node after the first HL becomes HL content.
          val hlTerminators = structuralIndex.loopStarts
            .get("HL")
            .map(_.terminators)
            .getOrElse(Set.empty)

          val (hlRecords, preHL, postHL) = extractHLRecords(tx.children, hlTerminators)

          // Validation: every non-root HL02 must reference an existing HL01.
          val hlIds = hlRecords.map(_.hlId).toSet
          // Only parent IDs that match no HL01 anywhere are rejected. A parent that appears later
          // in the document passes this check.
          val orphanHLs = hlRecords.filter(r => r.parentId.exists(pid => !hlIds.contains(pid)))
          if orphanHLs.nonEmpty then
            val o = orphanHLs.head
            Left(
              X12ParseError(
                "HL",
                s"Invalid HL hierarchy: HL02=${o.parentId.get} not found for HL01=${o.hlId}",
                o.index,
                0L,
                ""
              )
            )
          else
            val byId = hlRecords.map(r => r.hlId -> r).toMap
            val childrenOf: Map[String, Vector[HLRecord]] =
              hlRecords
                .flatMap(h => h.parentId.map(_ -> h))
                .groupBy(_._1)
                .view
                .mapValues(_.map(_._2).sortBy(_.index))
                .toMap

            // records with no parent are roots; iterate in document order for stability
            val roots = hlRecords.filter(_.parentId.isEmpty).sortBy(_.index)
            val hlNodes = roots.map(h => buildHLNode(h, childrenOf, byId))
            Right(tx.copy(children = preHL ++ hlNodes ++ postHL))

  private def isHL(n: Node): Boolean = n match
    case s: SegmentNode => s.id == "HL"
    case l: LogicalNode => l.id == "HL"
    case _              => false

  // ── HL extraction ─────────────────────────────────────────────────────────

  /** Flattened HL representation during parent-child mapping. */
  private case class HLRecord(
      hlId: String, // HL01 — this HL's own ID
      parentId: Option[String], // HL02 — parent HL (None for root)
      levelCode: String, // HL03 — hierarchical level code
      fields: Vector[Field], // raw field vector for building synthetic LogicalNode
      content: Vector[HLContent], // child content (other segments + sub-HLs)
      index: Int, // document order
      position: Int // the HL segment's own position
  )

  private sealed trait HLContent
  private object HLContent:
    final case class NodeContent(node: Node) extends HLContent
    final case class ChildHLRef(hlId: String) extends HLContent

  private def field(fields: Vector[Field], id: String): Option[String] =
    // Empty values count as absent, so an empty HL02 makes the record a root.
    fields.find(_.id == id).map(_.value).filter(_.nonEmpty)

  /** Scan flat children for HL groups, accumulating their records and interleaving content nodes as HL content until a terminator is hit. Returns the records plus the nodes
    * before the first HL and from the terminator on.
    */
  private def extractHLRecords(
      nodes: Vector[Node],
      hlTerminators: Set[String]
  ): (Vector[HLRecord], Vector[Node], Vector[Node]) =

    val records = Vector.newBuilder[HLRecord]
    val preHL = Vector.newBuilder[Node]
    val postHL = Vector.newBuilder[Node]
    // stack of currently-open HL records (top = deepest)
    var stack: List[HLRecord] = Nil
    var idx = 0
    var inPost = false

    def closeAll(): Unit =
      // Reversed so that outer records come before inner ones. Output order still comes from
      // `index`, not from this order.
      stack.reverse.foreach(records += _)
      stack = Nil

    def popUntil(parentId: Option[String]): Unit = parentId match
      case None      => closeAll()
      case Some(pid) =>
        // Pops finished siblings and their descendants until the named parent is on top. For
        // example, with open stack 2,1 and a new HL02 of 1, record 2 is closed and 1 stays open.
        // If the parent is not open at all, the whole stack is closed, and buildHLNode attaches
        // the record to its parent from `childrenOf`.
        while stack.nonEmpty && stack.head.hlId != pid do
          records += stack.head
          stack = stack.tail

    def nodeId(n: Node): Option[String] = n match
      case s: SegmentNode => Some(s.id)
      case l: LogicalNode => Some(l.id)
      case _              => None

    nodes.foreach { node =>
      if inPost then postHL += node
      else
        node match
          // Terminators are checked before the HL test. Once one is seen, every later node goes to
          // `postHL` unchanged, later HL segments included.
          case n if nodeId(n).exists(hlTerminators.contains) =>
            closeAll()
            inPost = true
            postHL += n
          case _ if isHL(node) =>
            val (hlFields, position) = node match
              case s: SegmentNode => (s.fields, s.meta.position)
              case l: LogicalNode => (l.fields, l.meta.position)
            // Every record without HL01 gets the same key, so `byId` keeps only the last of them.
            // The same holds for duplicate HL01 values.
            val hlId = field(hlFields, "HL01").getOrElse("<missing>")
            val parentId = field(hlFields, "HL02")
            val level = field(hlFields, "HL03").getOrElse("HL")
            popUntil(parentId)
            // `idx` counts HL records only, giving their order among HLs, not their segment
            // position.
            val rec = HLRecord(hlId, parentId, level, hlFields, Vector.empty, idx, position); idx += 1
            if stack.nonEmpty then
              val parent = stack.head
              // Records are immutable, so the open parent is replaced on the stack with a copy
              // holding the new reference. Only the version popped later reaches `records`.
              stack = parent.copy(content = parent.content :+ HLContent.ChildHLRef(hlId)) :: stack.tail
            end if
            stack = rec :: stack
          case _ =>
            // The stack is only empty before the first HL, so `preHL` holds just the leading
            // nodes.
            if stack.nonEmpty then
              node match
                case s: SegmentNode if hlTerminators.contains(s.id) =>
                  closeAll()
                  inPost = true
                  postHL += s
                case l: LogicalNode if hlTerminators.contains(l.id) =>
                  closeAll()
                  inPost = true
                  postHL += l
                case _ =>
                  val h = stack.head
                  stack = h.copy(content = h.content :+ HLContent.NodeContent(node)) :: stack.tail
            else preHL += node
    }
    // Closes HLs still open when input ends without a terminator.
    closeAll()
    (records.result(), preHL.result(), postHL.result())
  end extractHLRecords

  /** Build the hierarchical LogicalNode for one HL record. Its content vector is resolved recursively; `ChildHLRef(id)` markers become actual sub-HL LogicalNodes built from the
    * matching record.
    */
  private def buildHLNode(hl: HLRecord, childrenOf: Map[String, Vector[HLRecord]], byId: Map[String, HLRecord]): LogicalNode =
    val resolvedChildren: Vector[Node] = hl.content.flatMap {
      case HLContent.ChildHLRef(id) =>
        // A reference with no matching record adds nothing.
        byId.get(id).toVector.map(buildHLNode(_, childrenOf, byId))
      case HLContent.NodeContent(n) => Vector(n)
    }
    // A child that came after its parent had been closed holds no reference in the parent's
    // content; it follows that content, in document order.
    val referenced = hl.content.collect { case HLContent.ChildHLRef(id) => id }.toSet
    val detached = childrenOf.getOrElse(hl.hlId, Vector.empty).filter(c => c.index > hl.index && !referenced(c.hlId))
    LogicalNode(
      "HL",
      hl.fields,
      resolvedChildren ++ detached.map(buildHLNode(_, childrenOf, byId)),
      LogicalMeta(origin = LogicalOrigin.LoopDefined, role = HLRole.fromCode(hl.levelCode), position = hl.position)
    )

end HLAssembler
