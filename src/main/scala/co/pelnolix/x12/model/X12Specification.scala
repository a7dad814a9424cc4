package co.pelnolix.x12
package model

import model.spec._

// --- The top-level spec type for a given X12 document type.
final case class X12Specification(
    transactionSetId:  String, // "997", "277", ...,
    version:           SupportedX12Version,
    root:              Vector[NodeSpec],
    codeLists:         Map[String, Set[String]],
    cttCountSegmentId: Option[String] = None
) {}

object X12Specification {

  /**
   * Presence defaults to Required. A code, when given, is wrapped as a SegRef.
   */
  private[x12] def e(
      id:       String,
      t:        X12Type,
      min:      Int,
      max:      Int,
      presence: Presence = Presence.Required,
      code:     Option[String] = None
  ): ElementSpec = ElementSpec(ElementId(id), presence, t, min, max, code.map(c => SegRef(c)))

  /**
   * Replace the SegmentNodeSpec identified by the given id with a new SegmentNodeSpec.
   *
   * @param body        the vector of NodeSpecs to modify
   * @param id          the id of the segment node to replace
   * @param replacement the new segment to put in its place
   * @return the NodeSpecs with matching segments replaced; all other nodes unchanged
   */
  private[x12] def replaceSegment(
      body:        Vector[NodeSpec],
      id:          String,
      replacement: SegmentNodeSpec
  ): Vector[NodeSpec] = {
    body.map { node =>
      node match {
        // Only top-level nodes are matched, not nested ones. Every node with this id gets the
        // replacement, duplicates included. Order and length stay unchanged.
        case n: SegmentNodeSpec if n.id == id => replacement
        case other                            => other
      }
    }
  }

}

trait X12SpecificationProvider {
  def specData: X12Specification
}
