package co.pelnolix.x12
package model

trait Node:
    def id:String 
    def fields:Vector[Field]
    /**
     * The first field with a matching id wins; later duplicates are ignored, and no match gives
     * None.
     */
    def field(fieldId:String):Option[String] = fields.find(_.id == fieldId).map(_.value)

final case class SegmentNode(id:String, fields:Vector[Field], meta:SegmentMeta) extends Node

final case class LogicalNode(id:String, fields:Vector[Field], children:Vector[Node], meta:LogicalMeta) extends Node

// Minimal rendering of a Heirarchical Level reference: only its id, with no fields
final case class HLRef(id:String) extends Node:
    val fields = Vector.empty[Field]
