/*
 * Defines segment-level syntax errors, each carrying a string code from "1" to "8", plus a
 * companion that adds an alias and maps a code back to its case.
 */
package co.pelnolix.x12
package model

/**
 * Segment-level syntax error codes.
 */
enum SegmentSyntaxError(val code: String):
  case UnrecognizedSegment extends SegmentSyntaxError("1")
  case UnexpectedSegment extends SegmentSyntaxError("2")
  case MandatorySegmentMissing extends SegmentSyntaxError("3")
  case LoopOccursOverMaxTimes extends SegmentSyntaxError("4")
  case SegmentExceedsMaxUse extends SegmentSyntaxError("5")
  case SegmentNotInTransactionSet extends SegmentSyntaxError("6")
  case SegmentOutOfSequence extends SegmentSyntaxError("7")
  case SegmentMissing extends SegmentSyntaxError("8")

object SegmentSyntaxError:
  /** Alias for [[SegmentMissing]] (code 8). */
  val SegmentHasDataElementErrors: SegmentSyntaxError = SegmentMissing

  /**
   * Scans values in declaration order with exact string equality, so "8" yields SegmentMissing,
   * while "9" or " 8" yields None.
   */
  def fromCode(code: String): Option[SegmentSyntaxError] =
    values.find(_.code == code)
