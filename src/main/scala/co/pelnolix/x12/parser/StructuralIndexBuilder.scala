package co.pelnolix.x12.parser

import co.pelnolix.x12.model.X12Specification
import co.pelnolix.x12.model.spec.*
import co.pelnolix.x12.parser.model.{LoopShape, StructuralIndex}

/**
 * Builds, from the spec tree, a lookup of loop shapes by loop id, by start at the root, and by
 * start under each parent loop key.
 */
object StructuralIndexBuilder {

  def from(spec: X12Specification): StructuralIndex = {
    // Preserve first-seen order when building the maps
    val loops      = scala.collection.mutable.LinkedHashMap.empty[String, LoopShape]
    val rootStarts = scala.collection.mutable.LinkedHashMap.empty[String, LoopShape]
    val childStarts =
      scala.collection.mutable.LinkedHashMap.empty[String, scala.collection.mutable.LinkedHashMap[String, LoopShape]]

    // Nullable: Segment nullable iff not Required; Loop nullable iff presence != Required OR minOccurs == 0.
    def isNullable(node: NodeSpec): Boolean =
      node match {
        case s: SegmentNodeSpec => s.presence != Presence.Required
        case l: LoopNodeSpec =>
          l.presence != Presence.Required || l.minOccurs == 0
      }

    def firstSet(node: NodeSpec): Set[String] =
      node match {
        case s: SegmentNodeSpec => Set(s.id)
        case l: LoopNodeSpec    => Set(l.id)
      }

    // Ids that may come after the node at idx. It adds each later sibling's id and stops at the
    // first required one. If all later siblings are optional, the parent's follow set is added
    // too. Example: siblings [L, B optional, C required, D] at idx 0 give {B, C}.
    def computeFollow(nodes: Vector[NodeSpec], idx: Int, parentFollow: Set[String]): Set[String] = {
      val acc = scala.collection.mutable.Set.empty[String]
      var j = idx + 1
      var stop = false
      while j < nodes.length && !stop do {
        acc ++= firstSet(nodes(j))
        if !isNullable(nodes(j)) then stop = true
        j += 1
      }
      if !stop then acc ++= parentFollow
      acc.toSet
    }

    def addLoopShape(
        loopNode:     LoopNodeSpec,
        isNested:     Boolean,
        siblings:     Vector[NodeSpec],
        idx:          Int,
        parentFollow: Set[String],
        parentKeyOpt: Option[String]
    ): Unit = {
      val bodyIds = collectBodySegments(loopNode.body)
      val terminators = {
        // For HL its own id is not a terminator, so another HL does not end it. Other loops end
        // when their own id appears again.
        if loopNode.id == "HL" then computeFollow(siblings, idx, parentFollow)
        else computeFollow(siblings, idx, parentFollow) + loopNode.id
      }

      // Construct a stable key including position to disambiguate siblings with same id
      val key = parentKeyOpt match {
        // Example key: "<ROOT>/2000A#3/2100#0". The index keeps same-id siblings apart.
        case Some(parentKey) => s"$parentKey/${loopNode.id}#$idx"
        case None            => s"<ROOT>/${loopNode.id}#$idx"
      }

      val shape = LoopShape(
        key = key,
        loopId = loopNode.id,
        bodySet = bodyIds,
        isNested = isNested,
        terminators = terminators
      )

      // Save loop shape by id — the first one wins
      if (!loops.contains(loopNode.id))
        // Keyed by id only, so a loop id used again deeper in the tree keeps its first shape.
        loops += (loopNode.id -> shape)

      // Save start for either the root or a specific parent loop
      parentKeyOpt match {
        case None =>
          // A later sibling with the same id replaces this entry.
          rootStarts += (loopNode.id -> shape)
        case Some(parentKey) =>
          val startsForParent =
            childStarts.getOrElseUpdate(parentKey, scala.collection.mutable.LinkedHashMap.empty[String, LoopShape])
          startsForParent += (loopNode.id -> shape)
      }

      // Recurse into the loop body with updated parent context
      walk(loopNode.body, terminators, Some(shape.key))

    }

    // Walk through nodes, tracking sibling order to compute terminators properly
    def walk(
        nodes:        Vector[NodeSpec],
        parentFollow: Set[String],
        parentKeyOpt: Option[String]
    ): Unit = {
      // Iterate with index so we can look ahead to following siblings
      nodes.zipWithIndex.foreach {

        case (ls: LoopSegmentSpec, idx) =>
          addLoopShape(ls, false, nodes, idx, parentFollow, parentKeyOpt)

        case (ns: NestedLoopSegmentSpec, idx) =>
          addLoopShape(ns, true, nodes, idx, parentFollow, parentKeyOpt)

        case _ =>
        // segments are not loops; ignore for this index

      }
    }

    // The root has no parent follow, so trailing root loops end only on sibling ids.
    walk(spec.root, parentFollow = Set.empty, parentKeyOpt = None)

    StructuralIndex(
      loopStarts = loops.toMap,
      rootLoopStarts = rootStarts.toMap,
      childLoopStarts = childStarts.view.mapValues(_.toMap).toMap
    )
  }

  /**
    * Collect all segment and loop IDs that can appear in a loop body, including those inside nested loops.
    */
  private def collectBodySegments(nodes: Vector[NodeSpec]): Set[String] = {
    val acc = scala.collection.mutable.Set.empty[String]

    def walk(ns: Vector[NodeSpec]): Unit =
      ns.foreach {
        case s: SegmentNodeSpec => acc += s.id
        // Nested loop ids and their body ids count as body members.
        case l: LoopSegmentSpec => acc += l.id; walk(l.body) // nested loop could still appear
        case nl: NestedLoopSegmentSpec => acc += nl.id; walk(nl.body)
      }

    walk(nodes)
    acc.toSet
  }

}
