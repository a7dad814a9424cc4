package co.pelnolix.x12

import java.time.Instant
import model.*

/**
 * Caller-supplied data needed to produce an ISA header.
 */
final case class InterchangeEnvelope(
  sender:         PartyId,
  receiver:       PartyId,
  controlNumber:  Long,
  usage:          UsageIndicator = UsageIndicator.Test,
  version:        String         = "00401",
  timestamp:      Instant        = Instant.now,
  delimiters:     Delimiters     = Delimiters.default
):
  /** Produce a fully-formed ISA value */
  def toISA: ISA =
    // Auth and security are always absent and no acknowledgement is requested. The timestamp is
    // the one fixed when the envelope was built, not when toISA runs.
    ISA(
      elementSep                = delimiters.elementSep,
      subElementSep             = delimiters.subElementSep,
      segmentTerminator         = delimiters.segmentTerminator,
      repetitionSep             = delimiters.repetitionSep,
      authInfoQual              = AuthInfoQualifier.NoAuthPresent,
      authInfo                  = None,
      securityInfoQual          = SecurityInfoQualifier.NoSecurity,
      securityInfo              = None,
      interchangeSenderIdQual   = sender.qualifier,
      interchangeSenderId       = sender.id,
      interchangeReceiverIdQual = receiver.qualifier,
      interchangeReceiverId     = receiver.id,
      interchangeDateTime       = Some(timestamp),
      interchangeControlVersion = version,
      interchangeControlNumber  = formatControl(controlNumber, 9),
      ackRequested              = false,
      usageIndicator            = usage
    )

  /** Left-pad numeric string to required width. */
  private def formatControl(n: Long, pad: Int): String =
    // Zero or negative width skips padding and the length check.
    if pad <= 0 then n.toString
    else {
      val s = n.toString
      // A value wider than pad fails with IllegalArgumentException rather than being truncated, so
      // 1000000000 makes toISA throw.
      require(s.length <= pad, s"Control number $s exceeds pad width $pad")
      // Reversing, padding on the right, then reversing back pads on the left, so 42 with width 9
      // becomes "000000042".
      s.reverse.padTo(pad, '0').reverse
    }

/**
 * Hold the four delimiter characters required to read or write EDI.
 *
 * @param elementSep        Element-separator, normally `'*'`
 * @param subElementSep     Component/sub-element separator, normally `':'`
 * @param segmentTerminator Segment terminator, normally `'~'`
 * @param repetitionSep     Repetition separator, normally `'U'`
 */
final case class Delimiters(
 elementSep:        Char,
 subElementSep:     Char,
 segmentTerminator: Char,
 repetitionSep:     Char
)

object Delimiters:
  /** Standard EDI defaults */
  val default: Delimiters =
    Delimiters(
      elementSep        = '*',
      subElementSep     = ':',
      segmentTerminator = '~',
      repetitionSep     = 'U'
    )
