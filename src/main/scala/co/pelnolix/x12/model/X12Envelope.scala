package co.pelnolix.x12
package model

import X12Types.*

/**
 * ack calls acks.head, so it throws NoSuchElementException when acks is empty.
 */
case class X12Envelope(
    // Outer envelope
    isa: ISA,
    // All functional groups — each GS/GE pair
    functionalGroups: List[X12FunctionalGroup],
    // Raw X12 transactions
    acks: List[X12_ST]
):
  // Convenience: get the first raw transaction
  def ack: X12_ST = acks.head

case class X12FunctionalGroup(
    functionalId:  FunctionalId,
    appSender:     String,
    appReceiver:   String,
    version:       X12Version,
    controlNumber: String,
    transactions:  List[X12_ST]
)
