/*
 * Interleaves element-level validation results into a navigation event stream. Each Matched event
 * with a segment spec and segment node is kept and followed by ElementInvalid events for that
 * segment, while other events pass through unchanged. Document fields are keyed by the two-digit
 * ordinal ending their id and visited in the spec's ordinal order. Empty values get only a
 * presence check, and non-empty values go through ElementValueChecks, whose diagnostic is mapped
 * to an ElementSyntaxError.
 */
package co.pelnolix.x12
package validator

import co.pelnolix.x12.model.*
import co.pelnolix.x12.model.spec.*
import co.pelnolix.x12.model.spec.Presence.Required
import co.pelnolix.x12.validator.model.*

/** Expands a navigation event stream with per-element validation events.
  *
  * For every `Matched(_, segSpec: SegmentNodeSpec, segNode: SegmentNode, _, _)`
  * it emits:
  *
  *   1. The `Matched` itself.
  *   2. `ElementInvalid` events for each present element whose value fails
  *      the segment's element specs.
  *
  * Syntactic shape checks (dataType / length / code list) are delegated to
  * [[ElementValueChecks.validate]].
  */
object ElementValueExpander:

  /** Expand a navigation event stream with element-level events. Pure,
    * non-streaming. */
  def expand(
      events: Vector[NavEvent],
      spec:   X12Specification
  ): Vector[NavEvent] =
    events.flatMap {
      case m @ Matched(
            path,
            segSpec: SegmentNodeSpec,
            segNode: SegmentNode,
            specIdx,
            docIdx
          ) =>
        m +: expandSegment(path, segSpec, segNode, spec, specIdx, docIdx)
      case other => Vector(other)
    }

  // ---------------------------------------------------------------------

  private def expandSegment(
      path:      Vector[LoopCtx],
      segSpec:   SegmentNodeSpec,
      segNode:   SegmentNode,
      spec:      X12Specification,
      specIdx:   Option[Int],
      docIdx:    Option[Int]
  ): Vector[NavEvent] =

    // Fields whose id lacks two trailing digits are dropped, and if two fields share an ordinal
    // the later one wins; e.g. NM103 becomes key 3.
    val valuesByOrdinal: Map[Int, String] =
      ElementOrdinals.fieldByOrdinal(segNode.fields).view.mapValues(_.value).toMap

    // Throws IllegalArgumentException if a spec id lacks an ordinal or the ordinals don't strictly
    // increase, which aborts the whole expand call.
    val orderedElements = ElementOrdinals.ordered(segSpec.id, segSpec.elements)

    val out = Vector.newBuilder[NavEvent]

    orderedElements.foreach { (elemSpec, ordinal) =>
      // A spec element with no matching field, such as an omitted trailing element, emits nothing
      // here even when Required.
      valuesByOrdinal.get(ordinal) match
        // Elements absent from the segment produce no events
        case None => ()
        case Some(value) =>
          // Pass 1 — presence
          if value.isEmpty then
            // An empty value that is not Required yields no event and skips the syntax checks.
            if elemSpec.presence == Required then
              out += ElementInvalid(
                path, segSpec.id, ordinal,
                ElementSyntaxError.MandatoryElementMissing,
                specIdx, docIdx
              )
          else
            // Pass 2 — syntax (dataType, length, optional code list)
            val allowedCodes: Option[Set[String]] =
              (elemSpec.dataType, elemSpec.codeListRef) match
                // Only ID-typed elements with a code list reference get a code set, looked up by
                // segRef.toString; a missing entry throws instead of skipping the check.
                case (X12Type.ID, Some(segRef)) =>
                  Some(
                    spec.codeLists.getOrElse(
                      segRef.toString,
                      throw MissingCodeListException(segSpec.id, elemSpec.id.toString)
                    )
                  )
                case _ => None

            val diags = ElementValueChecks.validate(
              path, segSpec.id, ordinal, elemSpec, value, allowedCodes
            )

            // validate returns at most one diagnostic, so each element adds at most one
            // ElementInvalid.
            diags.foreach {
              case e: InvalidElementTypeDiagnostic =>
                val err =
                  // N1 and N2 report InvalidNumericValue; every other expected type reports
                  // InvalidCharacter.
                  if e.expectedType == X12Type.N1 || e.expectedType == X12Type.N2 then
                    ElementSyntaxError.InvalidNumericValue
                  else ElementSyntaxError.InvalidCharacter
                out += ElementInvalid(path, segSpec.id, ordinal, err, specIdx, docIdx)

              case _: InvalidElementLengthDiagnostic =>
                out += ElementInvalid(
                  path, segSpec.id, ordinal,
                  ElementSyntaxError.InvalidCharacter,
                  specIdx, docIdx
                )

              case _: InvalidElementCodeDiagnostic =>
                out += ElementInvalid(
                  path, segSpec.id, ordinal,
                  ElementSyntaxError.InvalidCodeValue,
                  specIdx, docIdx
                )

              case d: InvalidElementDiagnostic =>
                out += ElementInvalid(path, segSpec.id, ordinal, d.error, specIdx, docIdx)

              // Any other diagnostic kind aborts the expansion.
              case other =>
                throw new IllegalStateException(
                  s"Unexpected diagnostic in ElementValueExpander: $other"
                )
            }
    }
    out.result()
