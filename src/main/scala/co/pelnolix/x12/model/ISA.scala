package co.pelnolix.x12
package model
import java.time.Instant

/** ISA — Interchange Control Header.
  *
  * Opens an interchange. Every X12 stream begins with ISA and ends with IEA.
  * The sender/receiver IDs identify the trading partners; the control numbers
  * tie the header to its trailer.
  */
final case class ISA(
  elementSep:            Char,                  // the byte right after "ISA"
  subElementSep:         Char,                  // ISA[16]
  segmentTerminator:     Char,                  // whatever byte follows ISA[16] — usually '~'
  repetitionSep:         Char,                  // ISA[11]
  authInfoQual:          AuthInfoQualifier,   // ISA[01]
  authInfo:              Option[String],        // ISA[02]
  securityInfoQual:      SecurityInfoQualifier, // ISA[03]
  securityInfo:          Option[String],        // ISA[04]
  interchangeSenderIdQual:  InterchangeIdQualifier,  // ISA[05]
  interchangeSenderId:      String,         // ISA[06]
  interchangeReceiverIdQual: InterchangeIdQualifier, // ISA[07]
  interchangeReceiverId:     String,         // ISA[08]
  interchangeDateTime:      Option[Instant],       // ISA[09]+[10]
  interchangeControlVersion: String,         // ISA[12] e.g. "00501"
  interchangeControlNumber:  String,         // ISA[13] — matches IEA02
  ackRequested:              Boolean,        // ISA[14]
  usageIndicator:            UsageIndicator   // ISA[15]
)

/** IEA — Interchange Control Trailer. Closes the ISA.
  *
  * Echoes the count of groups and the interchange control number.
  */
final case class IEA(
  numberOfFunctionalGroups: Int,   // IEA01
  interchangeControlNumber: String  // IEA02 — must match ISA13
)

// -------------------------------------------------------------------------------------------------------
//  ISA fields

// ISA01 — how the interchange is authorized.
enum AuthInfoQualifier(val code: String):
  case NoAuthPresent extends AuthInfoQualifier("00")          // ISA02 = blanks
  case UCSCommID     extends AuthInfoQualifier("01")          // "UCS Communications ID"
  case EDXCommID     extends AuthInfoQualifier("02")          // "EDX Communications ID"
  case AdditionalDataId extends AuthInfoQualifier("03")
  case Unknown(raw: String) extends AuthInfoQualifier(raw)

object AuthInfoQualifier:
  /**
   * Unknown is left out because it takes a parameter. Any new fixed case must be added here too,
   * or parse returns Unknown for its code.
   */
  private val known = List(NoAuthPresent, UCSCommID, EDXCommID, AdditionalDataId)
  def fromCode(code: String): Option[AuthInfoQualifier] =
    // Codes must match exactly, with no trimming or padding, so "0" or " 0" gives None.
    known.find(_.code == code)
  def parse(code: String): AuthInfoQualifier =
    // Never fails. An unrecognized code is kept in Unknown as its code, so it can be written back
    // unchanged. Unknown("00") is not equal to NoAuthPresent, so build values through parse.
    fromCode(code).getOrElse(Unknown(code))

// ISA03
enum SecurityInfoQualifier(val code: String):
  case NoSecurity          extends SecurityInfoQualifier("00")       // "No Security Information Present"
  case Password            extends SecurityInfoQualifier("01")       // "Password"
  case Unknown(raw: String) extends SecurityInfoQualifier(raw)

object SecurityInfoQualifier:
  /**
   * As with AuthInfoQualifier, new fixed cases must be listed here.
   */
  private val known = List(NoSecurity, Password)
  def fromCode(code: String): Option[SecurityInfoQualifier] =
    known.find(_.code == code)
  def parse(code: String): SecurityInfoQualifier =
    // An unrecognized code such as "02" comes back as Unknown("02") rather than None.
    fromCode(code).getOrElse(Unknown(code))
