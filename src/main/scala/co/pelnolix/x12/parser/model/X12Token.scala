/*
 * Models tokenizer output as flat data: each token is one segment whose elements keep their
 * ordinal, offset and split sub-elements.
 */
package co.pelnolix.x12.parser.model

/**
 * Tokenizer outputs — the flat token stream.
 * No tree shape yet.
 */

final case class X12Element(
           raw:         String,
           ordinal:     Int,
           offset:      Int,
           subElements: Vector[String]
)

final case class X12Token(
           segmentId:     String,
           elements:      Vector[X12Element],
           segmentIndex:  Int,
           offset:        Int,
           raw:           String
) {
  /**
   * Matches the element's own ordinal field, not its vector index, returning the first match or
   * None.
   */
  def element(ordinal: Int): Option[X12Element] = elements.find(_.ordinal == ordinal)
}
