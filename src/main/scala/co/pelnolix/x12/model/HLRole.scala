/*
 * Maps one-letter hierarchical level codes to roles through a map that is built once when the
 * companion initialises.
 */
package co.pelnolix.x12
package model

enum HLRole(val code: String):
  case Shipment extends HLRole("S")
  case Order    extends HLRole("O")
  case Pack     extends HLRole("P")
  case Item     extends HLRole("I")

object HLRole:
  private val byCode = HLRole.values.map(r => r.code -> r).toMap
  def fromCode(code: String): Option[HLRole] =
    byCode.get(code)
