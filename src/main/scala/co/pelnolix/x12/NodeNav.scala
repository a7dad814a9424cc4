/*
 * Read-only navigation over a tree of LogicalNode, SegmentNode and HLRef nodes. flattenedNodes
 * walks the tree depth-first, and the flattened and find helpers filter its result.
 * directSegments, directLogical and the two Where helpers look only at a root's immediate
 * children. Field lookups return the value of the first Field whose ref matches.
 */
package co.pelnolix.x12
import model._

object NodeNav:

  /** Flatten every node under a logical‑loop (depth‑first). */
  def flattenedNodes(l: LogicalNode): Vector[Node] =
    l.children.flatMap {
      case s: SegmentNode  => Vector(s)
      // Each logical node comes before its own descendants (pre-order), and the root passed in is
      // never part of the result.
      case ln: LogicalNode => ln +: flattenedNodes(ln)
      // HLRef entries add nothing and are not descended into.
      case _: HLRef        => Vector.empty
    }

  /** All LogicalNodes (root excluded), flattened. */
  def flattenedLogicalNodes(root: LogicalNode): Vector[LogicalNode] =
    flattenedNodes(root).collect { case ln: LogicalNode => ln }

  /** All SegmentNodes, flattened. */
  def flattenedSegments(root: LogicalNode): Vector[SegmentNode] =
    flattenedNodes(root).collect { case s: SegmentNode => s }

  /** Direct children helpers (no recursion) */
  def directSegments(root: LogicalNode): Vector[SegmentNode] =
    root.children.collect { case s: SegmentNode => s }

  def directLogical(root: LogicalNode): Vector[LogicalNode] =
    root.children.collect { case ln: LogicalNode => ln }

  /** One‑liner shortcuts using flattening */
  def findFirstSegment(root: LogicalNode, id: String): Option[SegmentNode] =
    flattenedSegments(root).find(_.id == id)

  def findSegments(root: LogicalNode, id: String): Vector[SegmentNode] =
    flattenedSegments(root).filter(_.id == id)

  def findLogical(root: LogicalNode, id: String, role: Option[HLRole] = None): Vector[LogicalNode] =
    // With role None any role is accepted; with Some(r) a node matches only if its meta.role
    // contains r.
    flattenedLogicalNodes(root).filter(l => l.id == id && role.forall(l.meta.role.contains(_)))

  /** Field helpers */
  def findFirstField(node: Node, ref: String): Option[String] = node match
    case s: SegmentNode => s.fields.collectFirst { case Field(`ref`, v) => v }
    case l: LogicalNode => l.fields.collectFirst { case Field(`ref`, v) => v }
    case _: HLRef       => None

  def findFirstFieldDeep(node: Node, ref: String): Option[String] =
    def go(n: Node, depth: Int): Option[String] = n match
      case s: SegmentNode => findFirstField(s, ref)
      case l: LogicalNode =>
        // 1. look in the logical node’s own fields
        findFirstField(l, ref) match
          // The node's own fields take precedence over anything found in its children.
          case some @ Some(_) => some
          case None           => 
            // 2. otherwise dive into children in order
            l.children.iterator.map(ch => go(ch, depth + 1)).collectFirst { case Some(v) => v }
      case _: HLRef => None
    go(node, 0)

  def findSegmentWhere(
      root     : LogicalNode,
      segmentId: String,
      fieldId  : String,
      value    : String
  ): Option[Node] =
    // Only direct children are checked. HLRef children never match, because findFirstField returns
    // None for them.
    root.children.find: seg =>
      seg.id == segmentId && findFirstField(seg, fieldId).contains(value)

  def findSegmentsWhere(
                         root: LogicalNode,
                         segmentId: String,
                         fieldId: String,
                         value: String
                       ): Vector[Node] =
    root.children.filter { seg =>
      seg.id == segmentId &&
        findFirstField(seg, fieldId).contains(value)
    }

  def findSegmentBy(
                     root      : LogicalNode,
                     segmentId : String
                   )(predicate : SegmentNode => Boolean): Option[SegmentNode] =
    // Unlike findSegmentWhere, this searches the whole flattened tree in depth-first order.
    flattenedSegments(root)
      .find(seg => seg.id == segmentId && predicate(seg))

end NodeNav
