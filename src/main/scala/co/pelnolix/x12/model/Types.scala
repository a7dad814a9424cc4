package co.pelnolix.x12
package model

object X12Types:
  // Opaque type for a raw parsed X12 transaction
  opaque type X12_ST = String
  /**
   * Outside X12Types, apply and value are the only String conversions, and no validation is done.
   */
  object X12_ST:
    def apply(raw: String): X12_ST = raw
  extension (st: X12_ST)
    def value: String = st

final case class PartyId(
    qualifier: InterchangeIdQualifier,
    id:        String
)
