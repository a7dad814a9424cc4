/*
 * Holds one id/value pair; isEmpty checks only the value, never the id.
 */
package co.pelnolix.x12
package model

final case class Field(id:String, value:String):
  def isEmpty:Boolean = value.isEmpty
