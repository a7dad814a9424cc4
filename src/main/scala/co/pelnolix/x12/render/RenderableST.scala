package co.pelnolix.x12
package render

/** One body segment of an outbound transaction. `elements` are the element VALUE strings in
  * positional order starting at element position 1 (the segment ID itself is not included). */
final case class SegmentRow(id: String, elements: Vector[String])

/** Something that can be rendered into an ST segment body: the transaction-set identity plus
  * an ordered sequence of element values per body segment. */
trait RenderableST:
  /** The X12 transaction set ID, e.g. "997", "824". */
  def transactionSetId: String
  /** The ST02 control number. */
  def controlNumber: String
  /** Body segments between the rendered ST and SE. */
  def bodySegments: Vector[SegmentRow]
