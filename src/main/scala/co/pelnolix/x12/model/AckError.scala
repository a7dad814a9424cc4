/*
 * Records one segment-level acknowledgement error with its level, position, optional element and
 * code.
 */
package co.pelnolix.x12
package model

final case class AckError(
    level: AckErrorLevel,
    segmentId: String,
    segmentIndex: Int,
    elementIndex: Option[Int],
    errorCode: SegmentSyntaxError
)
