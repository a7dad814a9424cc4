package co.pelnolix.x12
package render

import model.*
import model.spec.*

/**
  * Builds a RenderableST from a parsed WFTransaction plus the X12Specification that owns it.
  * The spec drives how many elements each segment row is padded out to.
  */
object StRenderer:

  /** Render [tx] as a RenderableST using [spec] for per-segment padding. Every flattened
    * segment of the transaction, a loop's start segment and each HL (a LogicalNode's own fields)
    * included, is emitted as one row, ordered by its position. Fields whose
    * id doesn't match the `<segmentId><NN>` convention are dropped. Missing positions within
    * a segment are filled with "" so the row has at least the spec's element count.
    */
  def fromTransaction(spec: X12Specification, tx: WFTransaction): RenderableST =
    // Per-segment lookup of the spec's element count (so we know how wide to pad each row).
    // We keep the FIRST spec segment per id.
    val specBySegmentId: Map[String, SegmentNodeSpec] =
      // groupBy keeps each group's elements in input order, so head is the first spec segment with
      // that id in body order.
      flattenSpecSegments(spec.root).groupBy(_.id).view.mapValues(_.head).toMap

    // sortBy is stable, so segments with equal positions keep their flattened order.
    val rows: Vector[SegmentRow] = NodeNav.flattenedNodes(tx.segments)
      .collect {
        case s: SegmentNode                     => (s, s.meta.position)
        case l: LogicalNode if l.fields.nonEmpty => (l, l.meta.position)
      }
      .sortBy(_._2)
      .map { (seg, _) =>
        val valuesByPos: Map[Int, String] =
          // If two fields map to the same position, toMap keeps the later value.
          seg.fields.flatMap(f => elementPosition(seg.id, f.id).map(_ -> f.value)).toMap
        // A segment id absent from the spec gets 0, so its width comes only from its own fields.
        val elemCount = specBySegmentId.get(seg.id).map(_.elements.size).getOrElse(0)
        val maxFoundPos = valuesByPos.keys.maxOption.getOrElse(0)
        // Fields beyond the spec's count are kept. For example, 3 spec elements and a field at
        // position 5 give 5 elements, with 4 as "". Position 0 is never emitted.
        val finalLen = math.max(elemCount, maxFoundPos)
        val elements = (1 to finalLen).map(pos => valuesByPos.getOrElse(pos, "")).toVector
        SegmentRow(seg.id, elements)
      }

    GenericRenderableST(tx.transactionSetId, tx.controlNumber, rows)

  /** Walk a spec node tree and return every SegmentNodeSpec in body order (LOOPs flattened). */
  private def flattenSpecSegments(nodes: Vector[NodeSpec]): Vector[SegmentNodeSpec] =
    nodes.flatMap {
      case s: SegmentNodeSpec => Vector(s)
      case l: LoopNodeSpec    => flattenSpecSegments(l.body)
    }

  /** Parse "ST01" → Some(1). Returns None when [fieldId] doesn't look like the segment's element. */
  private def elementPosition(segmentId: String, fieldId: String): Option[Int] =
    if !fieldId.startsWith(segmentId) then None
    else
      val suffix = fieldId.drop(segmentId.length)
      // "ST" alone or "STX1" gives None, and a digit run too large for Int fails toIntOption.
      if suffix.isEmpty || !suffix.forall(_.isDigit) then None
      else suffix.toIntOption

final case class GenericRenderableST(
    transactionSetId: String,
    controlNumber: String,
    bodySegments: Vector[SegmentRow]
) extends RenderableST
