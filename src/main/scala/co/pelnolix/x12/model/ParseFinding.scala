package co.pelnolix.x12
package model

/** Non-throwing parse finding, collected instead of a thrown error. */
final case class ParseFinding(
    severity: ParseFindingSeverity,
    code: String,
    message: String,
    segmentId: Option[String] = None,
    segmentIndex: Option[Int] = None
)
