/*
 * Describes a tree of expected segments and loops as a sealed hierarchy: plain segment specs are
 * leaves, while both loop specs hold an ordered body of child specs, so matches over NodeSpec can
 * be checked for exhaustiveness.
 */
package co.pelnolix.x12
package model.spec

sealed trait NodeSpec {
  def id: String
  def presence: Presence
  def elements: Vector[ElementSpec]
  def maxOccurs: Int
  def rules: Vector[RuleSpec]
}

final case class SegmentNodeSpec(
    id: String,
    presence: Presence,
    elements: Vector[ElementSpec],
    maxOccurs: Int,
    rules: Vector[RuleSpec] = Vector.empty
) extends NodeSpec

/**
 * Only loops carry minOccurs, which defaults to 1 in both loop cases.
 */
sealed trait LoopNodeSpec extends NodeSpec {
  def body: Vector[NodeSpec]
  def minOccurs: Int
}

final case class LoopSegmentSpec(
    id: String,
    presence: Presence,
    elements: Vector[ElementSpec],
    maxOccurs: Int,
    minOccurs: Int = 1,
    rules: Vector[RuleSpec] = Vector.empty,
    body: Vector[NodeSpec]
) extends LoopNodeSpec

final case class NestedLoopSegmentSpec(
    id: String,
    presence: Presence,
    elements: Vector[ElementSpec],
    maxOccurs: Int,
    minOccurs: Int = 1,
    rules: Vector[RuleSpec] = Vector.empty,
    body: Vector[NodeSpec],
    nestingKey: ElementId
) extends LoopNodeSpec
