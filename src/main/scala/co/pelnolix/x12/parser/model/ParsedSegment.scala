/*
 * Parsed segments pair an id and named field values with their source token, and block segments
 * also hold nested child segments.
 */
package co.pelnolix.x12.parser
package model

sealed trait ParsedSegment:
  def id: String
  def fields: Map[String, String]
  def x12Token: X12Token

final case class SingleParsedSegment(id: String, fields: Map[String, String], x12Token: X12Token) extends ParsedSegment

final case class BlockParsedSegment(id: String, fields: Map[String, String], x12Token: X12Token, children: Vector[ParsedSegment])
    extends ParsedSegment
