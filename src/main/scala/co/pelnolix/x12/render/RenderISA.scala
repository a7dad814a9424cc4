package co.pelnolix.x12
package render

import model.ISA

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Renders the ISA interchange envelope followed by the segment terminator. Fixed-width
  * elements are right-padded with spaces when the value is shorter and truncated when longer.
  */
object RenderISA:

  def render(isa: ISA, sb: StringBuilder): Unit =
    val e = isa.elementSep
    val s = isa.segmentTerminator
    sb.append("ISA").append(e)
    appendFixed(sb, isa.authInfoQual.code, 2);   sb.append(e)
    appendFixed(sb, isa.authInfo.getOrElse(""), 10); sb.append(e)
    appendFixed(sb, isa.securityInfoQual.code, 2); sb.append(e)
    appendFixed(sb, isa.securityInfo.getOrElse(""), 10); sb.append(e)
    appendFixed(sb, isa.interchangeSenderIdQual.code, 2); sb.append(e)
    appendFixed(sb, isa.interchangeSenderId, 15); sb.append(e)
    appendFixed(sb, isa.interchangeReceiverIdQual.code, 2); sb.append(e)
    appendFixed(sb, isa.interchangeReceiverId, 15); sb.append(e)
    // With no timestamp, blanks of the full 6 and 4 widths keep later ISA elements at fixed
    // offsets.
    val (date, time) = isa.interchangeDateTime
      .map { ts =>
        // Formatted in UTC, so the date and time do not depend on the host's zone.
        val z = ts.atZone(ZoneOffset.UTC)
        (z.toLocalDate.format(DateTimeFormatter.ofPattern("yyMMdd")),
         z.toLocalTime.format(DateTimeFormatter.ofPattern("HHmm")))
      }
      .getOrElse(("      ", "    "))
    appendFixed(sb, date, 6); sb.append(e)
    appendFixed(sb, time, 4); sb.append(e)
    // Appended without appendFixed, so this element's width is whatever the separator holds.
    sb.append(isa.repetitionSep).append(e)
    appendFixed(sb, isa.interchangeControlVersion, 5); sb.append(e)
    appendFixed(sb, isa.interchangeControlNumber, 9);  sb.append(e)
    sb.append(if isa.ackRequested then "1" else "0"); sb.append(e)
    sb.append(isa.usageIndicator.code); sb.append(e)
    // The sub-element separator is the last element, so the terminator follows it with no element
    // separator.
    sb.append(isa.subElementSep)
    sb.append(s)

  /** Pad [value] with trailing spaces to exactly [width] chars; truncate if longer. */
  private def appendFixed(sb: StringBuilder, value: String, width: Int): Unit =
    // A 17-char sender ID at width 15 keeps only its first 15 chars.
    if value.length >= width then sb.append(value.take(width))
    else
      sb.append(value)
      // "AB" at width 10 becomes "AB" plus 8 spaces.
      sb.append(" " * (width - value.length))
