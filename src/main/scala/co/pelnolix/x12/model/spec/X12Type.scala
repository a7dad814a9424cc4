package co.pelnolix.x12
package model
package spec

import java.time.LocalDate

enum X12Type:
  case ID, AN, N0, N1, N2, DT, TM, R, B

  /**
   * Validate a raw string value against this X12 data type.
   * Returns Some(ElementSyntaxError) when the value is invalid, None when valid.
   *
   * X12 character set:
   *   - ID/AN: printable ASCII (0x20–0x7E); no extended/accented characters
   *   - N0/N1/N2: digits only (0–9)
   *   - R: optional leading '-', digits, optional decimal part
   *   - DT: CCYYMMDD — valid calendar date
   *   - TM: HHMM or HHMMSS, digits only
   *   - B: non-empty, printable ASCII (0x20–0x7E)
   */
  def validate( value:String ):Option[ElementSyntaxError] =
    this match
      case AN | ID =>
        // X12 basic character set is printable ASCII (0x20–0x7E).
        // Accented/extended characters (é, ñ, ü, etc.) are invalid.
        if value.isEmpty then Some(ElementSyntaxError.MandatoryElementMissing)
        else if !value.forall( ch => ch >= 0x20 && ch <= 0x7E ) then Some(ElementSyntaxError.InvalidCharacter)
        else None

      case N0 | N1 | N2 =>
        if value.isEmpty then Some(ElementSyntaxError.MandatoryElementMissing)
        else if !value.forall( _.isDigit ) then Some(ElementSyntaxError.InvalidNumericValue)
        else None

      case R =>
        // ASC X12 numeric (R) — optional '-', digits, optional decimal point.
        // No leading '+'. No trailing-only decimal.
        if !value.matches("""-?\d+(\.\d+)?""") then
          Some(ElementSyntaxError.InvalidNumericValue)
        else None

      case DT =>
        // The regex guarantees eight digits so toInt cannot fail; LocalDate.of then rejects
        // impossible dates such as 20240230 by throwing.
        if !value.matches("""\d{8}""") then
          Some(ElementSyntaxError.InvalidDate)
        else
          try
            LocalDate.of(
              value.substring(0, 4).toInt,
              value.substring(4, 6).toInt,
              value.substring(6, 8).toInt
            )
            None
          catch case _:Exception => Some(ElementSyntaxError.InvalidDate)

      case TM =>
        // Digits are checked before length, so "12:30" reports InvalidCharacter rather than
        // InvalidTime; an empty value passes this check and reports InvalidTime.
        if !value.forall(_.isDigit) then Some(ElementSyntaxError.InvalidCharacter)
        else if !value.matches("""\d{4}(\d{2})?""") then Some(ElementSyntaxError.InvalidTime)
        else None

      case B =>
        if value.isEmpty then Some(ElementSyntaxError.MandatoryElementMissing)
        else if !value.forall( ch => ch >= 0x20 && ch <= 0x7E ) then Some(ElementSyntaxError.InvalidCharacter)
        else None

object X12Type:
  def fromValue( s:String ):X12Type =
    // valueOf matches the case name exactly, so "an" fails; the rethrow only adds a readable
    // message.
    try X12Type.valueOf(s)
    catch case _:IllegalArgumentException => throw new IllegalArgumentException(s"Unknown X12 data type: $s")
