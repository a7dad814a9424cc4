package co.pelnolix.x12
package parser.model

enum ResponsibleAgency(val code: String):
  case X12  extends ResponsibleAgency("X")  // accredited standards committee X12
  case TDCC extends ResponsibleAgency("T")  // Trans. data def. council

object ResponsibleAgency:
  /**
   * Matching is exact and case-sensitive; an unknown or lowercase code gives None rather than an
   * error.
   */
  def fromCode(code: String): Option[ResponsibleAgency] =
    ResponsibleAgency.values.find(_.code == code)
