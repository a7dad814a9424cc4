/*
 * Enumerates element-level syntax error kinds, each holding a numeric code as a string, with a
 * lookup from code back to case.
 */
package co.pelnolix.x12
package model

enum ElementSyntaxError(val code: String):
  case MandatoryElementMissing   extends ElementSyntaxError("1")
  case ConditionalElementMissing extends ElementSyntaxError("2")
  case TooManyElements           extends ElementSyntaxError("3")
  case InvalidCharacter          extends ElementSyntaxError("6")
  case InvalidCodeValue          extends ElementSyntaxError("7")
  case InvalidDate               extends ElementSyntaxError("8")
  case InvalidTime               extends ElementSyntaxError("9")
  case InvalidNumericValue       extends ElementSyntaxError("13")

object ElementSyntaxError:
  /**
   * The codes skip 4, 5 and 10 to 12, so fromCode("4") is None, and "01" also misses because
   * strings are compared, not numbers.
   */
  def fromCode(code: String): Option[ElementSyntaxError] =
    ElementSyntaxError.values.find(_.code == code)
