/*
 * Describes one validation problem by segment, optionally pinpointing element id, position and
 * syntax error; isFatal marks severity.
 */
package co.pelnolix.x12
package model

case class ValidationError(
    msg: String,
    isFatal: Boolean,
    segmentId: String,
    elementId: Option[String] = None,
    elementIndex: Option[Int] = None,
    elementError: Option[ElementSyntaxError] = None
)
