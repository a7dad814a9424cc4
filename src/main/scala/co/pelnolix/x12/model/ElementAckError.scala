/*
 * One element-level error, with optional positions and optional missing-element and rule text.
 */
package co.pelnolix.x12
package model

final case class ElementAckError(
    segmentId: String,
    segmentIndex: Option[Int],
    elementIndex: Option[Int],
    error: ElementSyntaxError,
    missingElement: Option[String] = None,
    rule: Option[String] = None
)
