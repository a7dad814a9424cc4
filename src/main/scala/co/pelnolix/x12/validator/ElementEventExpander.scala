/*
 * Adds element-level validation events to a stream of navigation events. Each Matched event that
 * pairs a segment or loop segment spec with a document node is expanded by walking the spec's
 * elements in ordinal order. An ElementMissing event is emitted for each required element that has
 * no field or whose field value is empty. The result keeps the original events first, followed by
 * all generated events in input order.
 */
package co.pelnolix.x12
package validator

import co.pelnolix.x12.model.{Field, LogicalNode, SegmentNode}
import co.pelnolix.x12.model.spec.{ElementId, ElementSpec, LoopSegmentSpec, NestedLoopSegmentSpec, Presence, SegmentNodeSpec}
import co.pelnolix.x12.validator.model.{ElementMissing, LoopCtx, Matched, NavEvent}

// Track the state of an element
sealed trait ElementState
case object Missing extends ElementState
case object Empty   extends ElementState
case class Value(v: String) extends ElementState

object ElementEventExpander:
  def expand(events: Vector[NavEvent], debug: Boolean = false): Vector[NavEvent] =
    val elementEvents = events.flatMap(expandEvent)
    // Generated events are appended after every original event rather than placed next to the
    // Matched event that produced them.
    val expanded = events ++ elementEvents
    if debug then expanded.foreach(e => println(NavEventPrinter.render(e)))
    expanded

  private def expandEvent(e: NavEvent): Vector[NavEvent] = e match
    case Matched(path, specNode: SegmentNodeSpec, node: SegmentNode, specIdx, docIdx) =>
      expandSegment(path, specNode, node, specIdx, docIdx)
    case Matched(path, specNode: LoopSegmentSpec, node: LogicalNode, specIdx, docIdx) =>
      expandFields(path, specNode.id, specNode.elements, node.fields, specIdx, docIdx)
    case Matched(path, specNode: NestedLoopSegmentSpec, node: LogicalNode, specIdx, docIdx) =>
      expandFields(path, specNode.id, specNode.elements, node.fields, specIdx, docIdx)
    // Any other event, or a Matched event whose spec and node types do not pair up as above,
    // yields no element events.
    case _ =>
      Vector.empty

  private def expandSegment(
      path: Vector[LoopCtx],
      spec: SegmentNodeSpec,
      node: SegmentNode,
      specIdx: Option[Int],
      docIdx: Option[Int]
  ): Vector[NavEvent] =
    expandFields(path, spec.id, spec.elements, node.fields, specIdx, docIdx)

  private def expandFields(
      path: Vector[LoopCtx],
      segmentId: String,
      elements: Vector[ElementSpec],
      fields: Vector[Field],
      specIdx: Option[Int],
      docIdx: Option[Int]
  ): Vector[NavEvent] =
    val orderedElements = ElementOrdinals.ordered(segmentId, elements)

    val presentOrdinals = orderedElements.collect {
      case (elemSpec, ordinal) if fields.exists(_.id == ElementId.value(elemSpec.id)) => ordinal
    }.toSet

    // The value is -1 when no field matches, so every ordinal then counts as beyond the last data.
    val lastDataOrdinal = if presentOrdinals.isEmpty then -1 else presentOrdinals.max

    orderedElements.flatMap { (elemSpec, ordinal) =>
      fields.find(_.id == ElementId.value(elemSpec.id)) match
        case None =>
          // Whether the absent element lies after or before the last present one, Required
          // presence emits ElementMissing and any other presence emits nothing.
          if ordinal > lastDataOrdinal then
            if elemSpec.presence == Presence.Required then
              Vector(ElementMissing(path, segmentId, ordinal, specIdx, docIdx))
            else
              Vector.empty
          else if elemSpec.presence == Presence.Required then
            Vector(ElementMissing(path, segmentId, ordinal, specIdx, docIdx))
          else
            Vector.empty
        // A required element with an empty value is reported as missing, the same as an absent
        // field.
        case Some(f) if f.value.isEmpty =>
          if elemSpec.presence == Presence.Required then
            Vector(ElementMissing(path, segmentId, ordinal, specIdx, docIdx))
          else
            Vector.empty
        // A non-empty value produces no event, since its content is not checked here.
        case Some(_) =>
          Vector.empty
    }
