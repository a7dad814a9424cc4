/*
 * Describes validation findings as immutable values: each diagnostic case class records the loop
 * contexts that were open, the ids of the segment, element or loop involved, the values that
 * failed, and a DiagnosticLocation pointing into the parsed segments and raw input. Locations come
 * from the companion helpers, and every diagnostic falls back to the unknown location when its
 * producer supplies none. No text is stored; message passes the whole diagnostic to
 * DiagnosticFormatter. The chained package clause makes members of co.pelnolix.x12 visible here
 * without imports.
 */
package co.pelnolix.x12
package model

import co.pelnolix.x12.validator.model.LoopCtx

/**
 * Positions use sentinels rather than Option: -1 marks an unknown segment index or raw offset, and
 * a rawLength of 0 means no span is known. Only elementIndex is optional.
 */
final case class DiagnosticLocation(
    segmentIndex: Int = -1,
    elementIndex: Option[Int] = None,
    rawOffset: Int = -1,
    rawLength: Int = 0)

object DiagnosticLocation:
  /**
   * Every field is at its sentinel value: segmentIndex -1, no element, rawOffset -1, rawLength 0.
   */
  val Unknown: DiagnosticLocation = DiagnosticLocation()

  /**
   * Builds a segment-level position and leaves elementIndex as None, so atSegment(3) yields
   * segmentIndex 3 with the raw span still unknown.
   */
  def atSegment(segmentIndex: Int, rawOffset: Int = -1, rawLength: Int = 0): DiagnosticLocation =
    DiagnosticLocation(segmentIndex = segmentIndex, rawOffset = rawOffset, rawLength = rawLength)

  /**
   * Same as atSegment but wraps the element index in Some, so atElement(3, 2) gives elementIndex
   * Some(2).
   */
  def atElement(segmentIndex: Int, elementIndex: Int, rawOffset: Int = -1, rawLength: Int = 0): DiagnosticLocation =
    DiagnosticLocation(
      segmentIndex = segmentIndex,
      elementIndex = Some(elementIndex),
      rawOffset = rawOffset,
      rawLength = rawLength)

/**
 * A validation error or warning.
 * Sealed trait enables exhaustive pattern matching.
 */
sealed trait ValidationDiagnostic:
  /**
   * The loop contexts active when the diagnostic occurred.
   */
  def path: Vector[LoopCtx]
  def location: DiagnosticLocation
  /**
   * Because message is a def, the text is rendered again on every access rather than held in the
   * case class.
   */
  def message: String = DiagnosticFormatter.render(this)

final case class MissingSegmentDiagnostic(
    path: Vector[LoopCtx],
    segmentId: String,
    expectedPosition: Int,
    location: DiagnosticLocation = DiagnosticLocation.Unknown) extends ValidationDiagnostic

final case class UnexpectedSegmentDiagnostic(
    path: Vector[LoopCtx],
    segmentId: String,
    location: DiagnosticLocation = DiagnosticLocation.Unknown) extends ValidationDiagnostic

final case class InvalidElementDiagnostic(
    path: Vector[LoopCtx],
    segmentId: String,
    elementIndex: Int,
    error: ElementSyntaxError,
    location: DiagnosticLocation = DiagnosticLocation.Unknown) extends ValidationDiagnostic

final case class MissingElementDiagnostic(
    path: Vector[LoopCtx],
    segmentId: String,
    elementIndex: Int,
    location: DiagnosticLocation = DiagnosticLocation.Unknown) extends ValidationDiagnostic

/**
 * model.spec resolves relative to co.pelnolix.x12 through the chained package clause. actualValue
 * holds the raw text that was checked against expectedType.
 */
final case class InvalidElementTypeDiagnostic(
    path: Vector[LoopCtx],
    segmentId: String,
    elementIndex: Int,
    expectedType: model.spec.X12Type,
    actualValue: String,
    location: DiagnosticLocation = DiagnosticLocation.Unknown) extends ValidationDiagnostic

/**
 * Records the measured length together with the minimum and maximum bounds it was checked against.
 */
final case class InvalidElementLengthDiagnostic(
    path: Vector[LoopCtx],
    segmentId: String,
    elementIndex: Int,
    actualLength: Int,
    minLength: Int,
    maxLength: Int,
    location: DiagnosticLocation = DiagnosticLocation.Unknown) extends ValidationDiagnostic

final case class InvalidElementCodeDiagnostic(
    path: Vector[LoopCtx],
    segmentId: String,
    elementIndex: Int,
    value: String,
    location: DiagnosticLocation = DiagnosticLocation.Unknown) extends ValidationDiagnostic

final case class EmptySegmentSpecDiagnostic(
    path: Vector[LoopCtx],
    segmentId: String,
    location: DiagnosticLocation = DiagnosticLocation.Unknown) extends ValidationDiagnostic

final case class IdElementMissingCodeListDiagnostic(
    path: Vector[LoopCtx],
    segmentId: String,
    elementId: String,
    location: DiagnosticLocation = DiagnosticLocation.Unknown) extends ValidationDiagnostic

/**
 * actual holds the observed repeat count and maxAllowed the limit it was compared with.
 * LoopRepeatExceeded below keeps the same pair for a loop id.
 */
final case class SegmentRepeatExceeded(
    path: Vector[LoopCtx],
    segmentId: String,
    actual: Int,
    maxAllowed: Int,
    location: DiagnosticLocation = DiagnosticLocation.Unknown) extends ValidationDiagnostic

final case class LoopRepeatExceeded(
    path: Vector[LoopCtx],
    loopId: String,
    actual: Int,
    maxAllowed: Int,
    location: DiagnosticLocation = DiagnosticLocation.Unknown) extends ValidationDiagnostic

/**
 * A validation rule was violated.
 *
 * @param ruleId  The rule code
 * @param severity The rule's severity
 */
final case class RuleViolationDiagnostic(
    path: Vector[LoopCtx],
    segmentId: String,
    ruleId: String,
    severity: model.spec.RuleSeverity,
    location: DiagnosticLocation = DiagnosticLocation.Unknown) extends ValidationDiagnostic

/**
 * A transaction-level syntax problem.
 */
final case class TransactionSyntaxDiagnostic(
    path: Vector[LoopCtx],
    error: TransactionSyntaxError,
    location: DiagnosticLocation = DiagnosticLocation.Unknown) extends ValidationDiagnostic

/**
 * Element content error, with the optional raw element value and segment source.
 */
final case class ElementSyntaxDiagnostic(
    path: Vector[LoopCtx],
    segmentId: String,
    error: ElementSyntaxError,
    elementValue: Option[String] = None,
    segmentSource: Option[String] = None,
    location: DiagnosticLocation = DiagnosticLocation.Unknown) extends ValidationDiagnostic
