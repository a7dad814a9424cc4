/*
 * Groups flat segments into loop nodes after parsing, working bottom-up: findAndRewriteStructs
 * first rewrites each LogicalNode's children, then scans the node's own children. A segment whose
 * id starts a root loop in the StructuralIndex, other than HL, opens a struct that takes the
 * following siblings until one of the loop's terminators or the end. Nested loop starts inside a
 * struct are looked up under the parent shape's key and consumed recursively. Each scan returns
 * the index where it stopped, so the caller resumes from there.
 */
package co.pelnolix.x12
package parser

import co.pelnolix.x12.model.*
import co.pelnolix.x12.parser.model.{LoopShape, StructuralIndex}

/**
 * Struct consumption pass that produces Node AST with LogicalNode.
 */
object StructAssembler:
  def findAndRewriteStructs(node: LogicalNode, index: StructuralIndex): LogicalNode =
    val rewrittenChildren = applyStructs(
      node.children.map {
        case ln: LogicalNode => findAndRewriteStructs(ln, index)
        case s: SegmentNode  => s
        case h: HLRef        => h
      },
      index
    )
    node.copy(children = rewrittenChildren)

  private def applyStructs(children: Vector[Node], index: StructuralIndex): Vector[Node] =
    // HL loops are handled elsewhere, so they are not treated as struct starts here
    val rootStarts = index.rootLoopStarts.view.filter { case (_, shape) => shape.loopId != "HL" }.toMap
    val result = Vector.newBuilder[Node]
    var i = 0
    while i < children.length do
      children(i) match
        case s: SegmentNode if rootStarts.contains(s.id) =>
          // consumeStruct returns the index of the first node it did not take, so a terminator is
          // examined next at this level and may itself start another struct.
          val (structNode, nextIndex) = consumeStruct(children, i, rootStarts(s.id), index)
          result += structNode
          i = nextIndex
        case other =>
          result += other
          i += 1
    result.result()

  private def consumeStruct(nodes: Vector[Node], start: Int, shape: LoopShape, index: StructuralIndex): (LogicalNode, Int) =
    nodes(start) match
      case startNode: SegmentNode =>
        val childrenB = Vector.newBuilder[Node]
        var i = start + 1
        // Only loops listed under this shape's key can nest here; a segment whose id is a root
        // start but not a nested start stays a plain child.
        val nestedStarts = index.childLoopStarts.getOrElse(shape.key, Map.empty)
        var done: Option[(LogicalNode, Int)] = None

        def nodeId(n: Node): Option[String] = n match
          case s: SegmentNode => Some(s.id)
          case l: LogicalNode => Some(l.id)
          case _              => None

        while i < nodes.length && done.isEmpty do
          // A terminator ends the loop without being consumed by it
          nodeId(nodes(i)).foreach { id =>
            if shape.terminators.contains(id) then
              // The loop node is named by the shape's loopId rather than the start segment's id,
              // and it reuses that segment's fields and position.
              done = Some((
                LogicalNode(
                  shape.loopId,
                  startNode.fields,
                  childrenB.result(),
                  LogicalMeta(origin = LogicalOrigin.SpecDefined, role = None, position = startNode.meta.position)
                ),
                i
              ))
          }
          if done.isEmpty then
            nodes(i) match
              case s: SegmentNode if nestedStarts.contains(s.id) =>
                val (nestedNode, nextIdx) = consumeStruct(nodes, i, nestedStarts(s.id), index)
                childrenB += nestedNode
                i = nextIdx
              case s: SegmentNode =>
                childrenB += s
                i += 1
              case other =>
                childrenB += other
                i += 1

        done.getOrElse((
          LogicalNode(
            shape.loopId,
            startNode.fields,
            childrenB.result(),
            LogicalMeta(origin = LogicalOrigin.SpecDefined, role = None, position = startNode.meta.position)
          ),
          i
        ))
        (
          LogicalNode(
            shape.loopId,
            startNode.fields,
            childrenB.result(),
            LogicalMeta(origin = LogicalOrigin.SpecDefined, role = None, position = startNode.meta.position)
          ),
          i
        )
      // Both callers pass only an index that holds a SegmentNode, so they never reach this branch.
      case _ => throw new IllegalStateException("consumeStruct called at invalid start")
