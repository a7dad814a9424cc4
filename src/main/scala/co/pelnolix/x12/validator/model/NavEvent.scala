/*
 * Defines the closed set of events produced while walking a document against its spec: loop entry
 * and exit, matches, and the ways nodes or elements fail to line up. Each event carries its loop
 * path plus optional positions in the spec and the document, and renders itself through
 * NavEventPrinter. Events that concern only one side fix the other position to None.
 */
package co.pelnolix.x12
package validator
package model

import co.pelnolix.x12.model.{ElementSyntaxError, Node}
import co.pelnolix.x12.model.spec.{LoopNodeSpec, NodeSpec, RuleSpec}

import co.pelnolix.x12.validator.NavEventPrinter

/**
 * Sealed, so the compiler can check matches over events for exhaustiveness, and every new event
 * type must be declared in this file.
 */
sealed trait NavEvent:
  val loopPath:  Vector[LoopCtx]
  val specIndex: Option[Int] // current position in spec
  val docIndex:  Option[Int] // current position in doc
  def render: String = NavEventPrinter.render(this)

final case class LoopEnter(
    loopPath:  Vector[LoopCtx],
    loopSpec:  LoopNodeSpec,
    specIndex: Option[Int],
    docIndex:  Option[Int]
) extends NavEvent

final case class LoopExit(
    loopPath:  Vector[LoopCtx],
    loopSpec:  LoopNodeSpec,
    specIndex: Option[Int],
    docIndex:  Option[Int]
) extends NavEvent

final case class Matched(
    loopPath:  Vector[LoopCtx],
    spec:      NodeSpec,
    node:      Node,
    specIndex: Option[Int],
    docIndex:  Option[Int]
) extends NavEvent

/**
 * Holds the allowed maximum and the observed count together, for example max 1 with actual 2.
 */
final case class MaxOccursExceeded(
    loopPath:  Vector[LoopCtx],
    segmentId: String,
    max:       Int,
    actual:    Int,
    specIndex: Option[Int],
    docIndex:  Option[Int]
) extends NavEvent

final case class SegmentRuleViolated(
    loopPath:        Vector[LoopCtx],
    segmentId:       String,
    rule:            RuleSpec,
    specIndex:       Option[Int],
    docIndex:        Option[Int],
    segmentPosition: Option[Int] = None
) extends NavEvent

final case class SkippedOptionalSpec(
    loopPath:  Vector[LoopCtx],
    spec:      NodeSpec,
    specIndex: Option[Int]
) extends NavEvent:
  /**
   * A skipped or missing spec entry has no document node, so the document position is always None.
   */
  val docIndex: Option[Int] = None

final case class MissingSpec(
    loopPath:  Vector[LoopCtx],
    spec:      NodeSpec,
    specIndex: Option[Int]
) extends NavEvent:
  val docIndex: Option[Int] = None

final case class UnexpectedNode(
    loopPath: Vector[LoopCtx],
    node:     Node,
    docIndex: Option[Int]
) extends NavEvent:
  /**
   * An unexpected node has no spec entry, so the spec position is always None.
   */
  val specIndex: Option[Int] = None

// Sub-events for element-level problems

sealed trait ElementEvent extends NavEvent:
  /**
   * Element events add the segment id and element index to the common navigation fields.
   */
  val segmentId:    String
  val elementIndex: Int

final case class ElementMissing(
    loopPath:     Vector[LoopCtx],
    segmentId:    String,
    elementIndex: Int,
    specIndex:    Option[Int],
    docIndex:     Option[Int]
) extends ElementEvent

final case class ElementInvalid(
    loopPath:     Vector[LoopCtx],
    segmentId:    String,
    elementIndex: Int,
    error:        ElementSyntaxError,
    specIndex:    Option[Int],
    docIndex:     Option[Int]
) extends ElementEvent
