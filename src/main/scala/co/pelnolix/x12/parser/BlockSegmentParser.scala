package co.pelnolix.x12.parser

import model.BlockParsedSegment

/**
 * Parses a segment together with the child segments allowed to follow it, producing a block segment.
 */
trait BlockSegmentParser extends SegmentParser:
  def allowedChildren(docType: String): List[String]

  final override def parse(
      docType: String,
      tokens: X12TokenStream
  ): ParseResult[(model.ParsedSegment, X12TokenStream)] = {
    val allowed = allowedChildren(docType)

    tokens match {
      case Nil =>
        Left(X12ParseError(segmentId, "Unexpected end of tokens", -1, -1, ""))
      case tok :: rest =>
        val fields: Map[String,String] =
          tok.elements.zipWithIndex
            .map {
              case (v, i) =>
                // Keys are the segment id plus the 1-based element position padded to two digits,
                // so the third element of an HL segment becomes HL03.
                f"$segmentId${i + 1}%02d" -> v.raw
            }
            .toMap

        // recursive loop consuming children that appear in the `allowed` order
        def loop(
            remaining: List[model.X12Token],
            cursor: Int,
            acc: Vector[model.ParsedSegment]
        ): ParseResult[
          (Vector[model.ParsedSegment], List[model.X12Token])
        ] = {
          remaining match {
            case Nil => Right((acc, Nil))
            case head :: _ =>
              val idx = allowed.indexOf(head.segmentId)
              if (idx == -1)
                Right((acc, remaining)) // not my child
              else if (idx < cursor && acc.lastOption.exists(
                         _.id != head.segmentId
                       )) {
                Right(
                  (acc, remaining)
                ) // out-of-order segment not of same type as preceding segment - end of block
              } else {
                val p = SegmentParserRegistry.forId(head.segmentId)
                // A failing child parse aborts the whole block with that error.
                p.parse(docType, remaining).flatMap {
                  case (child, afterChild) =>
                    // max keeps the cursor from moving backward, so later order checks compare
                    // against the furthest position reached.
                    loop(afterChild, idx.max(cursor), acc :+ child)
                }
              }
          }
        }

        loop(rest, 0, Vector.empty).map {
          case (children, remaining) =>
            (
              BlockParsedSegment(
                segmentId,
                fields,
                tok,
                children
              ),
              remaining
            )
        }
    }
  }

/**
 * Block segment parser for HL segments, knowing which HL segments are valid and which end the block.
 */
trait HLSegmentParser extends BlockSegmentParser:
  def validHLSegments(docId: String): Set[String]
  def stopHLSegments(docId: String): Set[String]
