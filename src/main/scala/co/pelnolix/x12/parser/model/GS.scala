/*
 * Immutable parsed record holding sender and receiver codes, one Instant timestamp, a String group
 * control number, and typed functional id, agency and version.
 */
package co.pelnolix.x12.parser.model

import co.pelnolix.x12.model.{FunctionalId, X12Version}

import java.time.Instant

final case class GS(
    functionIdCode: FunctionalId,
    appSenderCode: String,
    appReceiverCode: String,
    datetime: Instant,
    groupControlNumber: String,
    responsibleAgencyCode: ResponsibleAgency,
    version: X12Version
)
