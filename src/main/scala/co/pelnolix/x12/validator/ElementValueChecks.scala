package co.pelnolix.x12
package validator

import co.pelnolix.x12.model.*
import co.pelnolix.x12.model.spec.*
import co.pelnolix.x12.validator.model.*

object ElementValueChecks:

  /** Runs the DataType + length + optional code-list checks against a single
    * element value. Returns a Vector of diagnostics (empty on clean pass, at
    * most one element).
    *
    * @param allowedCodes
    *   Pre-resolved code set for this element, or None if no validation is
    *   registered. Caller resolves the `Option[SegRef]` →
    *   `Map[String, Set[String]]` lookup and throws on missing refs — this
    *   function stays pure.
    */
  def validate(
      path:         Vector[LoopCtx],
      segmentId:    String,
      elementIndex: Int,
      spec:         ElementSpec,
      value:        String,
      allowedCodes: Option[Set[String]]
  ): Vector[ValidationDiagnostic] =

    // The checks stop at the first failure: type, then length, then code list. That is why at most
    // one diagnostic comes back.
    spec.dataType.validate(value) match
      case Some(err) =>
        Vector(
          InvalidElementDiagnostic(path, segmentId, elementIndex, err)
        )
      case None =>
        val length = value.length
        // Both length bounds are inclusive, and length counts UTF-16 chars.
        if length < spec.minLength || length > spec.maxLength then
          Vector(
            InvalidElementLengthDiagnostic(
              path,
              segmentId,
              elementIndex,
              length,
              spec.minLength,
              spec.maxLength
            )
          )
        else if allowedCodes.exists(codes => !codes.contains(value)) then
          // With allowedCodes = None, exists is false, so the code-list check is skipped.
          Vector(
            InvalidElementCodeDiagnostic(
              path,
              segmentId,
              elementIndex,
              value
            )
          )
        else Vector.empty
