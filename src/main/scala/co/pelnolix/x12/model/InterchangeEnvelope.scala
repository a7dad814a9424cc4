package co.pelnolix.x12
package model

import java.time.Instant

/** Convenient builder for an ISA header, letting you specify only the essentials.
  *
  * Wrap your transaction Interchange's functional groups inside this envelope to produce
  * a complete file.
  */
final case class InterchangeEnvelope(
    sender: PartyId,
    receiver: PartyId,
    controlNumber: Long,
    usage: UsageIndicator = UsageIndicator.Test,
    version: String = "00401",
    timestamp: Instant = Instant.now(),
    delimiters: Delimiters = Delimiters.default
):
  /** Produce a fully-populated ISA from this envelope, with no authorization or security info. */
  def toISA: ISA =
    // The control number is always rendered at width nine, so toISA throws for values above
    // 999999999.
    ISA(
      elementSep = delimiters.elementSep,
      subElementSep = delimiters.subElementSep,
      segmentTerminator = delimiters.segmentTerminator,
      repetitionSep = delimiters.repetitionSep,
      authInfoQual = AuthInfoQualifier.NoAuthPresent,
      authInfo = None,
      securityInfoQual = SecurityInfoQualifier.NoSecurity,
      securityInfo = None,
      interchangeSenderIdQual = sender.qualifier,
      interchangeSenderId = sender.id,
      interchangeReceiverIdQual = receiver.qualifier,
      interchangeReceiverId = receiver.id,
      interchangeDateTime = Some(timestamp),
      interchangeControlVersion = version,
      interchangeControlNumber = formatControl(controlNumber, 9),
      ackRequested = false,
      usageIndicator = usage
    )

  /** Zero-pad a control number to the given width; a non-positive width leaves it unpadded. */
  private def formatControl(n: Long, pad: Int): String =
    if pad <= 0 then n.toString
    else
      val s = n.toString
      // A number longer than the width, such as 1234567890 at width 9, throws
      // IllegalArgumentException instead of being truncated.
      require(s.length <= pad, s"Control number $s exceeds pad width $pad")
      // Left-pads with zeros by padding the reversed string, so 42 at width 9 becomes "000000042".
      s.reverse.padTo(pad, '0').reverse

/** Separator characters used when writing an interchange. */
final case class Delimiters(
    elementSep: Char,
    subElementSep: Char,
    segmentTerminator: Char,
    repetitionSep: Char
)

object Delimiters:
  /** '*' between elements, ':' between sub-elements, '~' after segments, 'U' as repetition value. */
  val default: Delimiters = Delimiters('*', ':', '~', 'U')
