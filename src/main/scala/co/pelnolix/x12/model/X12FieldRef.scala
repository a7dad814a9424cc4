/*
 * Locates a value by segment and element, plus a component for composite references.
 */
package co.pelnolix.x12
package model

sealed trait X12FieldRef
case class SimpleField( segment:String, element:String ) extends X12FieldRef
case class CompositeField( segment:String, element:String, component:String ) extends X12FieldRef
