/*
 * Two immutable records that both carry a String transSetControlNumber; SE adds an Int count of
 * included segments.
 */
package co.pelnolix.x12.parser.model

final case class ST(
    transSetIdCode: String,
    transSetControlNumber: String,
    implementationConventionRef: String
)

final case class SE(
    numIncludedSegments: Int,
    transSetControlNumber: String
)
