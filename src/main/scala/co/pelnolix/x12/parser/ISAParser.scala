package co.pelnolix.x12
package parser

import co.pelnolix.x12.model.*
import java.time.{Instant, LocalDateTime, ZoneId}

/**
 * Parses the fixed-length ISA interchange control header segment.
 *
 * The ISA segment is exactly 106 characters. Element separator is at position 3,
 * sub-element separator at position 104, and segment terminator at position 105.
 */
object ISAParser:

  private val ISA_LENGTH = 106

  /**
   * Parse the ISA segment from raw X12 input.
   * Locates the first occurrence of ISA (anything before it must be whitespace),
   * extracts exactly 106 characters, splits by the detected element separator, and
   * validates exactly 17 elements.
   *
   * @param rawX12 the full raw X12 string
   * @return Right(isa, segments) with the ISA model and list of raw segments starting at ISA,
   *         or Left(X12ParseError) on malformed input
   */
  def parseIsaSegment(
    rawX12: String
  ): Either[X12ParseError, (ISA, List[String])] =
    // Locate ISA — skip any leading whitespace, but anything before ISA
    // must be whitespace only (no garbage)
    val isaStart = rawX12.indexOf("ISA")
    if isaStart < 0 then
      return Left(X12ParseError(
        segmentId = "ISA", message = "Missing ISA segment",
        segmentIndex = 0, offset = 0L, raw = rawX12.take(200)
      ))
    val prefix = rawX12.substring(0, isaStart)
    // Only whitespace may precede the ISA, e.g. a BOM-free leading newline passes but any other
    // text is rejected.
    if prefix.exists(ch => !ch.isWhitespace) then
      return Left(X12ParseError(
        segmentId = "ISA", message = "Unexpected non-whitespace before ISA",
        segmentIndex = 0, offset = 0L, raw = prefix.takeRight(200)
      ))
    if rawX12.length < isaStart + ISA_LENGTH then
      return Left(X12ParseError(
        segmentId = "ISA", message = "ISA segment truncated",
        segmentIndex = 0, offset = isaStart, raw = rawX12.substring(isaStart)
      ))
    val isaRaw = rawX12.substring(isaStart, isaStart + ISA_LENGTH)
    parse(isaRaw).map { isa =>
      // The split begins at the ISA itself, so the first segment is the ISA. Trimming removes line
      // breaks after terminators, and empty pieces are dropped.
      val segments = rawX12.substring(isaStart).split(isa.segmentTerminator).toList
        .map(_.trim)
        .filter(_.nonEmpty)
      (isa, segments)
    }

  /**
   * Parse a raw 106-character ISA string into an ISA model object.
   *
   * @param isaRaw the raw ISA segment text (at least 106 characters)
   * @return Right(ISA) on success, Left(X12ParseError) on malformed input
   */
  def parse(isaRaw: String): Either[X12ParseError, ISA] =
    if isaRaw.length < ISA_LENGTH then
      Left(X12ParseError(
        segmentId = "ISA", message = s"ISA segment must be exactly $ISA_LENGTH characters, got ${isaRaw.length}",
        segmentIndex = 0, offset = 0L, raw = isaRaw
      ))
    else if !isaRaw.startsWith("ISA") then
      Left(X12ParseError(
        segmentId = "ISA", message = s"ISA segment must start with 'ISA', got '${isaRaw.take(3)}'",
        segmentIndex = 0, offset = 0L, raw = isaRaw
      ))
    else
      // Separators are read at fixed positions rather than searched for, because the ISA is
      // fixed-width and declares its own delimiters.
      val elementSep     = isaRaw(3)
      val subElementSep  = isaRaw(104)
      val segTerminator  = isaRaw(105)

      // Split on the element separator and trim each field
      val fields = isaRaw.split(elementSep).map(_.trim)
      // Expect "ISA" plus 16 elements. The last field still carries the sub-element separator and
      // terminator, so trailing fields are never empty and cannot be dropped by split.
      if fields.length != 17 then
        Left(X12ParseError(
          segmentId = "ISA", message = s"ISA segment must have 17 fields, got ${fields.length}",
          segmentIndex = 0, offset = 0L, raw = isaRaw
        ))
      else

        val authInfoQual     = AuthInfoQualifier.fromCode(fields(1)).getOrElse(AuthInfoQualifier.Unknown(fields(1)))
        val securityInfoQual = SecurityInfoQualifier.fromCode(fields(3)).getOrElse(SecurityInfoQualifier.Unknown(fields(3)))
        val senderIdQual     = InterchangeIdQualifier.fromCode(fields(5)).getOrElse(InterchangeIdQualifier.Unknown)
        val receiverIdQual   = InterchangeIdQualifier.fromCode(fields(7)).getOrElse(InterchangeIdQualifier.Unknown)
        val usageIndicator   = UsageIndicator.fromCode(fields(15)).getOrElse(UsageIndicator.Unknown)

        // Parse date (YYMMDD) and time (HHmm) into Instant
        val interchangeDateTime = try
          // A short, non-numeric or out-of-range date or time (e.g. month "13") throws here and
          // becomes None instead of failing the whole ISA.
          Some(parseInterchangeDateTime(fields(9), fields(10)))
        catch case _: Exception => None

        // Only "1" counts as requested; "0" or any other value means false.
        val ackRequested = fields(14) == "1"

        // A blank repetition-separator field defaults to 'U'.
        Right(ISA(
          elementSep                     = elementSep,
          subElementSep                  = subElementSep,
          segmentTerminator              = segTerminator,
          repetitionSep                  = fields(11).headOption.getOrElse('U'),
          authInfoQual                   = authInfoQual,
          authInfo                       = if fields(2).isBlank then None else Some(fields(2)),
          securityInfoQual               = securityInfoQual,
          securityInfo                   = if fields(4).isBlank then None else Some(fields(4)),
          interchangeSenderIdQual        = senderIdQual,
          interchangeSenderId            = fields(6),
          interchangeReceiverIdQual      = receiverIdQual,
          interchangeReceiverId          = fields(8),
          interchangeDateTime            = interchangeDateTime,
          interchangeControlVersion      = fields(12),
          interchangeControlNumber       = fields(13),
          ackRequested                   = ackRequested,
          usageIndicator                 = usageIndicator
        ))

  /** Parse ISA date (YYMMDD) and time (HHmm) fields into an Instant. */
  private def parseInterchangeDateTime(date: String, time: String): Instant =
    // Two-digit years always map into 2000–2099, e.g. "991231" becomes 2099-12-31, never 1999.
    val year  = 2000 + date.substring(0, 2).toInt
    val month = date.substring(2, 4).toInt
    val day   = date.substring(4, 6).toInt
    val hour  = time.substring(0, 2).toInt
    val min   = time.substring(2, 4).toInt
    // The resulting Instant depends on the JVM's default time zone, so the same ISA can yield
    // different Instants on hosts configured differently.
    LocalDateTime.of(year, month, day, hour, min).atZone(ZoneId.systemDefault()).toInstant
