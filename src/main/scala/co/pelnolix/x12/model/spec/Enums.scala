/*
 * Supplies an ordering of supported X12 versions by enum declaration position.
 */
package co.pelnolix.x12
package model
package spec

given Ordering[SupportedX12Version] with
  def compare(a: SupportedX12Version, b: SupportedX12Version) =
    // Later-declared cases compare greater.
    a.ordinal.compare(b.ordinal)
