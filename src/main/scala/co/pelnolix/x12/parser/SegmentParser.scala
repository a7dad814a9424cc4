/*
 * Converts parsed segments into the Node AST: a single segment becomes a SegmentNode, and a block
 * becomes a LogicalNode whose children are converted recursively in the same way. It also declares
 * the parser contract, in which each parser consumes tokens from the front of a stream and returns
 * what remains.
 */
package co.pelnolix.x12
package parser

import co.pelnolix.x12.model.*
import co.pelnolix.x12.parser.model.*

// Common types used across helpers
type ParseResult[A] = Either[X12ParseError, A]
type X12TokenStream = List[X12Token]

trait SegmentParser:
  def segmentId: String
  /**
   * Returns the parsed segment together with the rest of the stream it did not consume, so that
   * parsers can be chained one after another.
   */
  def parse(docType: String, tokens: X12TokenStream): ParseResult[(ParsedSegment, X12TokenStream)]

object SegmentParser:
  /** Convert any ParsedSegment (Single or Block) into Node AST */
  def parse(s: ParsedSegment): Node =
    s match
      case single: SingleParsedSegment => segmentNodeFromParsed(single)
      case block : BlockParsedSegment  => logicalNodeFromBlock(block)

  private def segmentNodeFromParsed(p: ParsedSegment): SegmentNode =
    p match
      case SingleParsedSegment(_, _, token) =>
        // Trailing empty elements are dropped, but empty elements in the middle are kept. For
        // example, NM1 with elements A, "", B, "" gives NM101=A, NM102="" and NM103=B; if every
        // element is empty, there are no fields.
        val lastDataIdx = token.elements.lastIndexWhere(_.raw.nonEmpty)
        val fields =
          if lastDataIdx < 0 then Vector.empty
          else
            (0 to lastDataIdx).map { idx =>
              Field(f"${token.segmentId}${idx + 1}%02d", token.elements(idx).raw)
            }.toVector
        SegmentNode(token.segmentId, fields, SegmentMeta(token.segmentIndex, token.raw))
      case _ => throw new IllegalArgumentException("segmentNodeFromParsed called on non-SingleParsedSegment")

  private def logicalNodeFromBlock(b: BlockParsedSegment): LogicalNode =
    val lastDataIdx = b.x12Token.elements.lastIndexWhere(_.raw.nonEmpty)
    val fields =
      if lastDataIdx < 0 then Vector.empty
      else
        (0 to lastDataIdx).map { idx =>
          Field(f"${b.x12Token.segmentId}${idx + 1}%02d", b.x12Token.elements(idx).raw)
        }.toVector
    val children = b.children.map {
      case single: SingleParsedSegment => segmentNodeFromParsed(single)
      case block : BlockParsedSegment  => logicalNodeFromBlock(block)
    }.toVector
    LogicalNode(
      b.x12Token.segmentId,
      fields,
      children,
      LogicalMeta(origin = LogicalOrigin.SpecDefined, role = None, position = b.x12Token.offset)
    )
