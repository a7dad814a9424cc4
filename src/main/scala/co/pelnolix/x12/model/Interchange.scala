/*
 * Holds an interchange's parties, control number, groups and validation errors; its version is a
 * plain String, unlike a group's X12Version.
 */
package co.pelnolix.x12
package model

final case class Interchange(
    sender: PartyId,
    receiver: PartyId,
    controlNumber: String,
    groups: Vector[FunctionalGroup],
    usageIndicator: UsageIndicator,
    validationErrors: Vector[ValidationError],
    version: String
)
