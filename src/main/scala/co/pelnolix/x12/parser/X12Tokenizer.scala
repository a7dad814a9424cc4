/*
 * Splits one raw X12 transaction string into segment tokens, using configurable element,
 * sub-element and segment-terminator characters. tokenize walks the text one terminator at a time,
 * skips leading whitespace and blank segments, and passes each trimmed segment to parseSegment.
 * parseSegment cuts out the segment id and its elements, recording ordinals and absolute offsets
 * into the original string.
 */
package co.pelnolix.x12.parser

import co.pelnolix.x12.model.X12Types
import co.pelnolix.x12.parser.model.{ X12Element, X12Token }

import java.util.regex.Pattern
import scala.annotation.tailrec

object X12Tokenizer:
  final case class Delimiters(elementSep: Char, subElementSep: Char, segmentTerm: Char)
  object Delimiters:
    val default: Delimiters = Delimiters('*', ':', '~')

  def tokenize(tx: X12Types.X12_ST, delimiters: Delimiters): Vector[X12Token] =
    val raw    = X12Types.value(tx)
    val tokens = Vector.newBuilder[X12Token]

    // segmentIndex counts only emitted tokens, so it matches each token's position in the result.
    @tailrec
    def loop(cursor: Int, segmentIndex: Int): Unit =
      if cursor < raw.length then
        var scan = cursor
        while scan < raw.length && raw.charAt(scan).isWhitespace do scan += 1

        if scan < raw.length then
          val segStart = scan
          val termIdx  = raw.indexOf(delimiters.segmentTerm.toInt, segStart)
          // A last segment without a terminator runs to the end of the text, and nextPos then ends
          // the loop.
          val segEnd   = if termIdx >= 0 then termIdx else raw.length
          val segRaw   = raw.substring(segStart, segEnd)
          val nextPos  = if termIdx >= 0 then termIdx + 1 else raw.length

          val trimmed = segRaw.trim
          // Blank segments are skipped and do not advance the segment index
          if trimmed.nonEmpty then
            // The trimmed text first occurs where trimming stopped, so absStart is its absolute
            // offset in raw.
            val leadingTrim = segRaw.indexOf(trimmed)
            val absStart    = segStart + (if leadingTrim >= 0 then leadingTrim else 0)
            tokens += parseSegment(trimmed, absStart, segmentIndex, delimiters.elementSep, delimiters.subElementSep)
            loop(nextPos, segmentIndex + 1)
          else loop(nextPos, segmentIndex)
        else ()

    loop(0, 0)
    tokens.result()

  private def parseSegment(
      segmentRaw: String,
      absStart: Int,
      segmentIndex: Int,
      elementSep: Char,
      subElementSep: Char
  ): X12Token =
    val firstSep  = segmentRaw.indexOf(elementSep.toInt)
    val segmentId = if firstSep >= 0 then segmentRaw.substring(0, firstSep).trim else segmentRaw.trim
    // A segment that starts with the separator, such as "*A", has an empty id and throws.
    if segmentId.isEmpty then
      throw X12ParseError(
        segmentId = "UNKNOWN",
        message = "Empty or invalid segment id",
        segmentIndex = segmentIndex,
        offset = absStart,
        raw = segmentRaw
      )

    val elements: Vector[X12Element] =
      if firstSep < 0 then Vector.empty
      else
        val out = Vector.newBuilder[X12Element]
        var elemStart = firstSep + 1
        var ordinal   = 1

        // Allowing elemStart to equal the length keeps a trailing empty element; for example,
        // "N1*A*" gives "A" and "" with ordinals 1 and 2.
        while elemStart <= segmentRaw.length do
          val nextSep = segmentRaw.indexOf(elementSep.toInt, elemStart)
          val elemEnd = if nextSep >= 0 then nextSep else segmentRaw.length
          // Sub-elements are split on the quoted separator, so a regex metacharacter such as '|'
          // splits literally.
          val rawValue  = segmentRaw.substring(elemStart, elemEnd)
          // Limit -1 keeps trailing empty sub-elements
          val subValues = rawValue.split(Pattern.quote(subElementSep.toString), -1).toVector

          out += X12Element(
            raw = rawValue,
            ordinal = ordinal,
            offset = absStart + elemStart,
            subElements = subValues
          )

          ordinal += 1
          if nextSep < 0 then elemStart = segmentRaw.length + 1
          else elemStart = nextSep + 1

        out.result()

    X12Token(
      segmentId = segmentId,
      elements = elements,
      segmentIndex = segmentIndex,
      offset = absStart,
      raw = segmentRaw
    )
