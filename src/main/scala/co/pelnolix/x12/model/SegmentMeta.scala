/*
 * Records a segment's source string and position; position defaults to -1 when omitted.
 */
package co.pelnolix.x12
package model

final case class SegmentMeta(position:Int=(-1), source:String)
