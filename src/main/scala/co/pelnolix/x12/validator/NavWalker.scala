package co.pelnolix.x12
package validator

import co.pelnolix.x12.model.{LogicalNode, Node, SegmentNode, X12Specification}
import co.pelnolix.x12.model.spec.{ElementId, LoopNodeSpec, LoopSegmentSpec, NestedLoopSegmentSpec, NodeSpec, Presence, RuleCompiler}
import co.pelnolix.x12.validator.model.{LoopCtx, Matched, MaxOccursExceeded, MissingSpec, NavEvent, SegmentRuleViolated, SkippedOptionalSpec, UnexpectedNode}

import scala.collection.mutable

/**
 * NavWalker is the structural cursor: it walks the logical node tree against the
 * specification and emits navigation events.
 *
 * Design notes:
 *  - Loop iterations are counted per parent loop path and loopId.
 *  - Segment rules are evaluated for every matched segment.
 */
object NavWalker:

  // ---------- Public API -------------------------------------------------------

  def traverse(segments: LogicalNode,
               spec: X12Specification,
               debug:Boolean = false): Vector[NavEvent] =
    // Seed at virtual <ROOT> with loop id "<ROOT>" and iter 0
    val rootLoop: LoopSegmentSpec = LoopSegmentSpec("<ROOT>", Presence.Required, Vector.empty, 1, 1, Vector.empty, spec.root)

    // A synthetic loop with min and max of 1 wraps the top-level specs so they run through the
    // same loop logic; every loop key therefore starts with "<ROOT>/".
    val ctx  = TraversalContext(
      spec      = rootLoop,
      nodes     = segments.children,
      loopStack = Vector(LoopCtx("<ROOT>", 0, None)),
      events    = Vector.newBuilder,
      loopIters = mutable.Map.empty
    )
    if debug then
      println(s"NODES: ${segments.children.map(_.id)}")
      println(s"SPEC : ${spec.root.map(_.id)}")
    traverseLoop(ctx).events.result()

  // ---------- Internals ---------------------------------------------------------

  final class TraversalContext(
    val spec:      LoopNodeSpec,
    val nodes:     Vector[Node],
    val loopStack: Vector[LoopCtx],
    val events: mutable.Builder[NavEvent,Vector[NavEvent]] = Vector.newBuilder[NavEvent],
    val loopIters: mutable.Map[String, Int] = mutable.Map.empty
    ):

    var specIdx = 0
    var nodeIdx = 0

    // Precompute suffix ID sets for cheap "can it match later?" checks
    val specSuffixIds: Array[Set[String]] =
      val specIds = spec.body.map(_.id)
      val specSuffix = Array.fill(specIds.length + 1)(Set.empty[String])
      var i = specIds.length - 1
      while i >= 0 do
        specSuffix(i) = specSuffix(i + 1) + specIds(i)
        i -= 1
      specSuffix

    val nodeSuffixIds: Array[Set[String]] =
      val nodeIds = nodes.map(_.id)
      val nodeSuffix = Array.fill(nodeIds.length + 1)(Set.empty[String])
      var i = nodeIds.length - 1
      while i >= 0 do
        nodeSuffix(i) = nodeSuffix(i + 1) + nodeIds(i)
        i -= 1
      nodeSuffix

    def emit(e: NavEvent): Unit = events += e

    inline def curSpec: NodeSpec = spec.body(specIdx)
    inline def curNode: Node = nodes(nodeIdx)

    inline def advanceBoth: Unit =
      specIdx += 1
      nodeIdx += 1
    inline def advanceSpec: Unit = specIdx += 1
    inline def advanceNode: Unit = nodeIdx += 1

    /** Loop key strictly by parent loop path + this loopId (no branch label). */
    private def loopKey(loopId: String): String = (loopStack.map(_.loopId) :+ loopId).mkString("/")

    /**
     * Returns the zero-based iteration, then bumps the count. The key holds loop ids but no
     * iteration numbers, so a sub-loop's numbering continues across iterations of its parent.
     */
    def nextIter(loopId: String): Int =
      val k = loopKey(loopId)
      val cur = loopIters.getOrElse(k, 0)
      loopIters.update(k, cur + 1)
      cur

    /**
     * Leftovers are reported only once one side is exhausted: remaining specs become MissingSpec
     * or SkippedOptionalSpec by presence, remaining nodes UnexpectedNode (or another iteration of
     * this loop). If both sides still have entries, nothing is emitted.
     */
    def drainRemaining(): Unit =
      if nodeIdx >= nodes.length then
        while specIdx < spec.body.length do
          val s = spec.body(specIdx)
          if s.presence == Presence.Required then
            emit(MissingSpec(loopStack, s, Some(specIdx)))
          else
            emit(SkippedOptionalSpec(loopStack, s, Some(specIdx)))
          specIdx += 1
      if specIdx >= spec.body.length then
        while nodeIdx < nodes.length do
          nodes(nodeIdx) match
            // A LogicalNode carrying this loop's own id is another iteration, as in the match loop.
            case ln: LogicalNode if ln.id == spec.id =>
              val sel = spec match
                case n: NestedLoopSegmentSpec  => selectorOf(ln, n.nestingKey)
                case _ => None
              traverseLoop(TraversalContext(spec, ln.children, loopStack :+ LoopCtx(spec.id, nextIter(spec.id), sel), events, loopIters))
            case _ => emit(UnexpectedNode(loopStack, nodes(nodeIdx), Some(nodeIdx)))
          nodeIdx += 1

    def stateIsValid: Boolean = specIdx < spec.body.length && nodeIdx < nodes.length

    /**
     * Length of the consecutive run of nodes with this id from start; 0 when start is past the end
     * or the id differs.
     */
    def countRun(start: Int, id: String): Int =
      var i = start
      while i < nodes.length && nodes(i).id == id do i += 1
      i - start

  private def traverseLoop(ctx: TraversalContext ): TraversalContext =
    import ctx.*

    while specIdx < spec.body.length && nodeIdx < nodes.length do
      if !stateIsValid then
        drainRemaining()
        return ctx // termination condition has been met
      else
        var progressMade = false

        (spec.body(specIdx).id == nodes(nodeIdx).id) match
          case true =>
            // Normal match at current ctx level
            val spec     = ctx.spec.body(specIdx)
            val startNodeIdx = nodeIdx
            val run      = countRun(nodeIdx, spec.id)
            val maxThresh= spec.maxOccurs
            // Only the first maxOccurs nodes of a run are matched, but the whole run is consumed:
            // a run of 5 against maxOccurs 3 gives 3 Matched events, one MaxOccursExceeded with
            // count 5, and nodeIdx advancing by 5.
            val emitCount= math.min(run, maxThresh)

            var i = 0
            while i < emitCount do
              val idx = startNodeIdx + i
              val node = nodes(idx)
              // Emit Matched
              emit(Matched(loopStack, spec, node, Some(specIdx), Some(idx)))
              // Evaluate rules
              evalRules(ctx, spec, node, specIdx, idx)
              // Recurse into loops
              node match
                case ln: LogicalNode if spec.isInstanceOf[LoopNodeSpec] =>
                  val sel = spec match
                                case n: NestedLoopSegmentSpec  => selectorOf(ln, n.nestingKey)
                                case _ => None
                  val iter = ctx.nextIter(spec.id)
                  // The child shares the event builder and iteration map, so its events follow
                  // this node's Matched and rule events in document order.
                  val childCtx = TraversalContext(spec.asInstanceOf[LoopNodeSpec], ln.children, ctx.loopStack :+ LoopCtx(spec.id, iter, sel), events, loopIters)
                  traverseLoop(childCtx)
                case _ =>
              i += 1

            if run > maxThresh then
              emit(MaxOccursExceeded(loopStack, ctx.spec.body(specIdx).id, maxThresh, run, Some(specIdx), Some(startNodeIdx)))
            nodeIdx += run
            specIdx += 1
            progressMade = true
          case false =>
            // Here spec is the enclosing loop spec, not a body entry: a LogicalNode carrying that
            // loop's own id is another iteration of it, walked in a fresh child context.
            if nodes(nodeIdx).id == spec.id && nodes(nodeIdx).isInstanceOf[LogicalNode] then
              // we're at the Loop/LST level and there is at least 1 instance in the data.
              // Don't advance specIdx here in order to get more instances of this same Loop.
              val ln = nodes(nodeIdx).asInstanceOf[LogicalNode]
              val sel = spec match
                case n: NestedLoopSegmentSpec  => selectorOf(ln, n.nestingKey)
                case _ => None
              val iter = nextIter(spec.id)
              val childCtx = TraversalContext(spec, ln.children, loopStack :+ LoopCtx(spec.id, iter, sel), events, loopIters)
              traverseLoop(childCtx)
              nodeIdx += 1
              progressMade = true
            else
              // mismatch: choose op based on both anchor presence and lookahead
              val nodeCanMatchLaterSpec = if specIdx + 1 <= specSuffixIds.length - 1 then specSuffixIds(specIdx + 1).contains(nodes(nodeIdx).id) else false
              val specCanMatchLaterNode = if nodeIdx + 1 <= nodeSuffixIds.length - 1 then nodeSuffixIds(nodeIdx + 1).contains(spec.body(specIdx).id) else false

              // A required spec that still occurs further on in the nodes makes the current node
              // extra; otherwise the spec is reported missing. An optional spec is skipped only
              // when the current node fits a later spec.
              spec.body(specIdx).presence match
                case Presence.Required =>
                  if specCanMatchLaterNode then
                    emit(UnexpectedNode(loopStack, nodes(nodeIdx), Some(nodeIdx)))
                    nodeIdx += 1
                    progressMade = true
                  else
                    emit(MissingSpec(loopStack, spec.body(specIdx), Some(specIdx)))
                    specIdx += 1
                    progressMade = true
                case _ =>
                  if nodeCanMatchLaterSpec then
                    emit(SkippedOptionalSpec(loopStack, spec.body(specIdx), Some(specIdx)))
                    specIdx += 1
                    progressMade = true
                  else
                    emit(UnexpectedNode(loopStack, nodes(nodeIdx), Some(nodeIdx)))
                    nodeIdx += 1
                    progressMade = true

        if !progressMade || !stateIsValid then
          if !stateIsValid then drainRemaining()
          return ctx // termination condition has been met

    drainRemaining()
    ctx

  private def evalRules(ctx: TraversalContext, spec: NodeSpec, node: Node, specIdx: Int, nodeIdx: Int): Unit =
    (spec, node) match
      case (ns, sn: SegmentNode) =>
        // Rules are compiled again for every matched segment. A rule with no when conditions
        // always applies; a violation is emitted only when must fails.
        val compiledRules = ns.rules.map(RuleCompiler.compile)
        compiledRules.foreach: rule =>
          val whenOk = rule.when.forall(_.matches(sn))
          if whenOk && !rule.must.matches(sn) then
            ctx.emit(SegmentRuleViolated(ctx.loopStack, sn.id, rule.source,
                                        specIndex = Some(specIdx), docIndex = Some(nodeIdx),
                                        segmentPosition = Some(sn.meta.position)))
      case _ =>

  // Value of the field named by ref; used as the selector of a sub-loop LoopCtx
  private def selectorOf(node: LogicalNode, ref: ElementId): Option[String] =
    // First field whose id equals the reference's value; None when the node has no such field.
    node.fields.find(_.id == ElementId.value(ref)).map(_.value)
