package co.pelnolix.x12
package model

/** Parsed X12 version string (e.g. `005010`, `005010X279A1`).
 *
 * Grammar: `major`(6 digits) + `"X"` + `implementation`. `implementation` is optional in the input grammar
 * and distinguishes TR3 variants within a major version.
 *
 * Input tolerance on parse/apply: a 4-digit major (e.g. `"5050"`) is accepted and normalized to the
 * canonical 6-digit form (`005050`) by prepending `"00"`. `pretty()` and `major` are always 6 digits.
 *
 * @param major 6-digit version string, e.g. `"005010"` (4-digit input is normalized)
 * @param implementation TR3 implementation variant code
 */
case class X12Version(major: String, implementation: Option[String]):
  // Runs on every construction, including `copy` and `new`, which skip normalization, so a 4-digit
  // major fails here.
  require(major.matches("\\d{6}"), s"Invalid X12 major version '${major}' (expected 6 digits)")

  /** Renders the version as `005010` or `005010/<implementation>`. */
  def pretty(): String = implementation match
    // The separator is "/" rather than "X", so "005010X279A1" renders as "005010/279A1", which
    // `parse` would reject.
    case Some(impl) => s"${ major }/${ impl }"
    case None => major
object X12Version:
  private val VersionPattern = """(\d{6})(?:X(.+))?""".r

  private def normalizeMajor(raw: String): Option[String] =
    val trimmed: String = raw.trim
    if trimmed.matches("\\d{6}") then
      Some(trimmed)
    else if trimmed.matches("\\d{4}") then
      // "5050" becomes "005050".
      Some(s"00${ trimmed }")
    else
      None

  /** Builds from an explicit major + optional TR3 implementation id; 4-digit major accepted (see class doc). */
  def apply(major: String, implementation: Option[String]): X12Version =
    normalizeMajor(major) match
      case Some(canonical) => new X12Version(canonical, implementation)
      case None => throw new IllegalArgumentException(s"Invalid X12 major version '${ major }' (expected 4 or 6 digits)")

  /** Parses `005010` / `005010X279A1`; accepts a 4-digit major (`5050`), normalized to 6-digit.
   * Returns `None` if the input is neither a bare 4/6-digit major nor a 6-digit major followed by `X` and an implementation. */
  def parse(code: String): Option[X12Version] =
    // Bare majors are tried first and trimmed. The pattern below is not trimmed, needs exactly 6
    // digits and matches the whole string.
    normalizeMajor(code) match
      case Some(major) => Some(X12Version(major, None))
      case None =>
        code match
          // An unmatched implementation group yields null, so it is wrapped in `Option`.
          case VersionPattern(major, impl) => Some(X12Version(major, Option(impl)))
          case _ => None
