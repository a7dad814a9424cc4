/*
 * Turns a validation diagnostic into a single readable message made of a location sentence, a
 * description for that kind of diagnostic, and an "Action:" suggestion. `render` picks the wording
 * by matching on the diagnostic's concrete type. `where`, `elem` and `action` supply the shared
 * fragments, and none of them keep any state.
 */
package co.pelnolix.x12.model

object DiagnosticFormatter {

  /**
   * Each case builds its message as location prefix, problem text, then action sentence. For
   * example, an `InvalidElementLengthDiagnostic` with length 12 and bounds 1 and 10 reads "...
   * length 12 is out of bounds (expected 1-10). Action: ...".
   */
  def render(d: ValidationDiagnostic): String =
    d match {
      case d: MissingSegmentDiagnostic      => s"${where(d.location)} Missing required segment ${d.segmentId}. ${action(s"Insert ${d.segmentId} at the expected position")}".trim
      case d: UnexpectedSegmentDiagnostic   => s"${where(d.location)} Unexpected segment ${d.segmentId}. ${action(s"Remove ${d.segmentId} or update loop/segment order in the spec")}".trim
      case d: InvalidElementDiagnostic      => s"${where(d.location)} ${d.segmentId}${elem(d.elementIndex)} has syntax error ${d.error}. ${action("Correct the element value to satisfy the syntax rule")}".trim
      case d: MissingElementDiagnostic      => s"${where(d.location)} ${d.segmentId}${elem(d.elementIndex)} is required but missing. ${action("Provide the missing element value")}".trim
      case d: InvalidElementTypeDiagnostic  => s"${where(d.location)} ${d.segmentId}${elem(d.elementIndex)} value '${d.actualValue}' has wrong type (expected ${d.expectedType}). ${action("Use a value matching the expected X12 type")}".trim
      case d: InvalidElementLengthDiagnostic=> s"${where(d.location)} ${d.segmentId}${elem(d.elementIndex)} length ${d.actualLength} is out of bounds (expected ${d.minLength}-${d.maxLength}). ${action("Adjust element length to fit the allowed range")}".trim
      case d: InvalidElementCodeDiagnostic  => s"${where(d.location)} ${d.segmentId}${elem(d.elementIndex)} code '${d.value}' is not allowed by the spec. ${action("Use one of the allowed code values for this element")}".trim
      case d: EmptySegmentSpecDiagnostic    => s"${where(d.location)} Spec definition for segment ${d.segmentId} has no elements. ${action("Define at least one ELM for this segment/loop in the spec")}".trim
      case d: IdElementMissingCodeListDiagnostic => s"${where(d.location)} Spec definition ${d.segmentId}.${d.elementId} is ID type but has no code list reference. ${action("Attach a CODE list key to this ID element and provide CODE values")}".trim
      case d: SegmentRepeatExceeded         => s"${where(d.location)} Segment ${d.segmentId} repeats ${d.actual} times (max ${d.maxAllowed}). ${action(s"Reduce ${d.segmentId} repeats or increase maxUse in spec if intentional")}".trim
      case d: LoopRepeatExceeded            => s"${where(d.location)} Loop ${d.loopId} repeats ${d.actual} times (max ${d.maxAllowed}). ${action(s"Reduce ${d.loopId} loop occurrences or adjust loop maxUse")}".trim
      case d: RuleViolationDiagnostic       => s"${where(d.location)} Rule '${d.ruleId}' violated in segment ${d.segmentId} (${d.severity}). ${action("Review the rule condition and update the segment values")}".trim
      case d: TransactionSyntaxDiagnostic   => s"${where(d.location)} Transaction structure error: ${d.error}. ${action("Check segment order, required loops, and control counts against the spec")}".trim
      case d: ElementSyntaxDiagnostic       =>
        // When there is no element value, `valuePart` is empty, so the message goes straight from
        // the error to the period.
        val valuePart = d.elementValue.map(v => s" value '$v'").getOrElse("")
        // This case takes the element number from the location rather than from a field of its
        // own, and leaves it out when the index is absent.
        val elemPart = d.location.elementIndex.map(elem).getOrElse("")
        s"${where(d.location)} ${d.segmentId}$elemPart has syntax error ${d.error}$valuePart. ${action("Fix the element value to match syntax and code constraints")}".trim
    }

  private def where(loc: DiagnosticLocation): String = {
    // A negative segment index means the position is unknown. With segment 4, element Some(2) and
    // raw offset 120, the result is "At segment #4, element #2 (raw offset 120).".
    val seg = if (loc.segmentIndex >= 0) s"At segment #${loc.segmentIndex}" else "At unknown location"
    val elemTxt = loc.elementIndex.map(i => s", element #$i").getOrElse("")
    // Only a negative offset is dropped, so an offset of 0 is still shown.
    val rawTxt = if (loc.rawOffset >= 0) s" (raw offset ${loc.rawOffset})" else ""
    s"$seg$elemTxt$rawTxt."
  }

  private def elem(i: Int): String = s" element #$i"

  /**
   * Adds the closing period, so every rendered message ends with "Action: <text>.".
   */
  private def action(text: String): String = s"Action: $text."
}
