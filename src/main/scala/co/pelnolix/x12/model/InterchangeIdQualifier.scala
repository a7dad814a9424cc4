/*
 * Enumerates interchange ID qualifiers by their two-character codes and resolves incoming codes
 * through a prebuilt map, reporting a failure as Left with the offending text. Unknown carries
 * "??" and sits in the map like any other case, so fromCode returns it only for the literal input
 * "??" and never as a fallback for unrecognised codes.
 */
package co.pelnolix.x12
package model

enum InterchangeIdQualifier(val code: String):
  case DUNS               extends InterchangeIdQualifier("01")
  case SCAC               extends InterchangeIdQualifier("02")
  case FMC                extends InterchangeIdQualifier("03")
  case IATA               extends InterchangeIdQualifier("04")
  case UCCCommID          extends InterchangeIdQualifier("08")
  case X121               extends InterchangeIdQualifier("09")
  case DoDActivityCode    extends InterchangeIdQualifier("10")
  case DEA                extends InterchangeIdQualifier("11")
  case Phone              extends InterchangeIdQualifier("12")
  case UCSCommID          extends InterchangeIdQualifier("13")
  case DUNSPlusSuffix     extends InterchangeIdQualifier("14")
  case PetroleumCanadaCode extends InterchangeIdQualifier("15")
  case DUNSWith4CharSuffix extends InterchangeIdQualifier("16")
  case HealthIndustryNumber extends InterchangeIdQualifier("20")
  case CarrierID          extends InterchangeIdQualifier("27")
  case FiscalIntermediaryID extends InterchangeIdQualifier("28")
  case MedicareProviderID extends InterchangeIdQualifier("29")
  case FederalTaxID       extends InterchangeIdQualifier("30")
  case JurisdictionUtilityCode extends InterchangeIdQualifier("31")
  case FCCIdentifier      extends InterchangeIdQualifier("32")
  case NAIC               extends InterchangeIdQualifier("33")
  case MedicaidProviderID extends InterchangeIdQualifier("34")
  case MutuallyDefined    extends InterchangeIdQualifier("ZZ")
  case Unknown            extends InterchangeIdQualifier("??")

object InterchangeIdQualifier:
  /**
   * The codes are distinct, so no entry overwrites another. Keys are zero-padded, so "1" misses
   * while "01" finds DUNS.
   */
  private val byCode = InterchangeIdQualifier.values.map(q => q.code -> q).toMap
  def fromCode(code: String): Either[String, InterchangeIdQualifier] =
    // Left echoes the input unchanged, so "99" gives Left("99"), and mapping that to Unknown is
    // left to the caller.
    byCode.get(code).toRight(code)
