/*
 * Maps one-letter usage indicators to cases through a prebuilt map. fromCode returns Left with any
 * unmatched input, and returns Unknown only for the literal "?".
 */
package co.pelnolix.x12
package model

enum UsageIndicator(val code: String):
  case Test        extends UsageIndicator("T")
  case Production  extends UsageIndicator("P")
  case Information extends UsageIndicator("I")
  case Unknown     extends UsageIndicator("?")

object UsageIndicator:
  private val byCode = UsageIndicator.values.map(u => u.code -> u).toMap
  def fromCode(code: String): Either[String, UsageIndicator] =
    byCode.get(code).toRight(code)
