/*
 * Records a logical node's origin, optional HLRole and position; position defaults to -1 when
 * omitted.
 */
package co.pelnolix.x12
package model

final case class LogicalMeta(origin:LogicalOrigin, role:Option[HLRole], position:Int=(-1))
