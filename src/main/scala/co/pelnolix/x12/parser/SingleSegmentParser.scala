/*
 * Parses one segment by taking the head token of the stream and keying every element, trailing
 * empties included, by segmentId plus a two-digit position.
 */
package co.pelnolix.x12
package parser

import co.pelnolix.x12.parser.model.*

final case class SingleSegmentParser(segmentId: String) extends SegmentParser:
  override def parse(docType: String, tokens: X12TokenStream): ParseResult[(ParsedSegment, X12TokenStream)] =
    tokens match
      case Nil => Left(X12ParseError(segmentId, "Unexpected end of tokens", -1, -1L, ""))
      case head :: tail =>
        val fields = head.elements.zipWithIndex.map((v, i) => f"$segmentId${i + 1}%02d" -> v.raw).toMap
        Right(SingleParsedSegment(segmentId, fields, head) -> tail)
