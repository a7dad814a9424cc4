/*
 * Renders the X12 parse, validation and acknowledgment model as indented plain-text trees through
 * one `pretty` extension per model type. Each renderer writes its own header at the given indent
 * and then hands nested values to their own `pretty` at a deeper level. Nesting in the model
 * therefore becomes two-space steps in the output. Every line it emits ends in a newline, so a
 * parent can simply concatenate its children's strings. No state is shared between calls, since
 * each builds its own StringBuilder.
 */
package co.pelnolix.x12

import co.pelnolix.x12.model.*

/**
 * Two spaces per level, so pad(3) is six spaces; a zero or negative level yields an empty string.
 */
def pad(n: Int): String  = "  " * n

extension (tvr: TransactionValidationResult)
  /**
   * The header shows PASSED or FAILED from the passed flag, and each diagnostic message is listed
   * one level below it.
   */
  def pretty(indent: Int): String =
    val sb = new StringBuilder
    sb.append(
      s"${pad(indent)}ST ${tvr.transactionSetId} (${tvr.controlNumber}) ${if tvr.passed
        then "[PASSED]"
        else "[FAILED]"}\n"
    )
    // An empty diagnostics list still gets a placeholder line, so the header never stands alone.
    if tvr.diagnostics.isEmpty then sb.append(s"${pad(indent + 1)}No diagnostics.\n")
    else tvr.diagnostics.foreach(d => sb.append(s"${pad(indent + 1)}- ${d.message}\n"))
    sb.toString

extension (vr: ValidationResult)
  def pretty(indent: Int): String =
    val sb = new StringBuilder
    sb.append(s"${pad(indent)}ValidationResult\n")
    vr.transactions.foreach(tx => sb.append(tx.pretty(indent + 1)))
    sb.toString

extension (doc: IRDoc)
  /**
   * The default indent of 0 lets a top-level caller write doc.pretty().
   */
  def pretty(indent: Int = 0): String =
    val sb = new StringBuilder
    doc match
      case d: ValidIRDoc =>
        sb.append(s"${pad(indent)}IRDoc\n")
        sb.append(d.interchange.pretty(indent + 1))
        sb.append(s"${pad(indent + 1)}Ack\n")
        // The ack summary goes two levels down so it sits beneath the "Ack" label, which is itself
        // one level down.
        sb.append(d.ack.pretty(indent + 2))

      case d: UndeterminedInterchange =>
        sb.append(s"${pad(indent)}Interchange (undetermined)\n")
        d.validationErrors.foreach { err =>
          sb.append(err.pretty(indent + 1))
        }
        // This branch has no "Ack" label line, so the summary follows the validation errors
        // directly, still two levels under the header.
        sb.append(d.ack.pretty(indent + 2))
    sb.toString

extension (ic: Interchange)
  def pretty(indent: Int): String =
    val sb = new StringBuilder
    // The four envelope fields come first, then every group, and then the interchange-level
    // validation errors after all groups.
    sb.append(s"${pad(indent)}Interchange (${ic.usageIndicator})\n")
    sb.append(s"${pad(indent + 1)}Sender:   ${ic.sender}\n")
    sb.append(s"${pad(indent + 1)}Receiver: ${ic.receiver}\n")
    sb.append(s"${pad(indent + 1)}Control#: ${ic.controlNumber}\n")
    sb.append(s"${pad(indent + 1)}Version:  ${ic.version}\n")
    ic.groups.foreach(g => sb.append(g.pretty(indent + 1)))
    ic.validationErrors.foreach { err =>
      sb.append(err.pretty(indent + 1))
    }
    sb.toString

extension (g: FunctionalGroup)
  def pretty(indent: Int): String =
    // A valid group is shown in full, while an invalid one collapses to a single line with no
    // detail.
    g match
      case vg: ValidGroup =>
        val sb = new StringBuilder
        sb.append(s"${pad(indent)}GS ${vg.functionalId}\n")
        sb.append(s"${pad(indent + 1)}AppSender:   ${vg.appSender}\n")
        sb.append(s"${pad(indent + 1)}AppReceiver: ${vg.appReceiver}\n")
        sb.append(s"${pad(indent + 1)}Version:     ${vg.version.pretty()}\n")
        sb.append(s"${pad(indent + 1)}Control#:    ${vg.controlNumber}\n")
        vg.transactions.foreach(t => sb.append(t.pretty(indent + 1)))
        sb.toString
      case _: InvalidGroup =>
        s"${pad(indent)}GS (invalid)\n"

extension (t: Transaction)
  def pretty(indent: Int): String =
    val sb = new StringBuilder
    // The ST header is shared by all variants, and the variant-specific body below it starts one
    // level deeper.
    sb.append(s"${pad(indent)}ST ${t.transactionSetId} (${t.controlNumber})")
    sb.append("\n")

    t match
      case nt: ValidTransaction =>
        sb.append(nt.segments.pretty(indent + 1))

      case at: Ack997Transaction =>
        sb.append(s"${pad(indent + 1)}ACK\n")
        // Each group in the 997 body steps one level deeper than the last: group line at +2,
        // counts and findings at +3, transaction lines at +4 and their finding counts at +5. At
        // indent 1, a group line therefore starts with six spaces.
        at.ack.groups.foreach { g =>
          sb.append(
            s"${pad(indent + 2)}GS ${g.functionalId} (control=${g.groupControlNumber}) [${g.status}]\n"
          )
          sb.append(
            s"${pad(indent + 3)}Counts: declared=${g.declaredTransactionCount}, received=${g.receivedTransactionCount}\n"
          )
          if g.groupErrors.nonEmpty then
            sb.append(s"${pad(indent + 3)}Group findings: ${g.groupErrors.mkString(", ")}\n")
          // The "Transactions:" label is printed only when there is at least one transaction ack
          // to list under it.
          if g.transactionAcks.nonEmpty then sb.append(s"${pad(indent + 3)}Transactions:\n")
          g.transactionAcks.foreach { tx =>
            sb.append(
              s"${pad(indent + 4)}Original ST ${tx.transactionSetId} (control=${tx.controlNumber}) [${tx.disposition}]\n"
            )
            // Segment and element findings are reported only as counts here, not itemised.
            if tx.segmentErrors.nonEmpty then
              sb.append(s"${pad(indent + 5)}Segment findings: ${tx.segmentErrors.size}\n")
            if tx.elementErrors.nonEmpty then
              sb.append(s"${pad(indent + 5)}Element findings: ${tx.elementErrors.size}\n")
          }
        }

      case ft: InvalidTransaction =>
        sb.append(s"${pad(indent + 1)}FAILED: ${ft.reason}\n")

    sb.toString

extension (e: ValidationError)
  def pretty(indent: Int): String =
    val sb = new StringBuilder
    // Builds a segment.element location, so segment "N1" with element Some("03") gives "N1.03",
    // and with None just "N1".
    val loc = e.elementId match
      case Some(el) => s"${e.segmentId}.$el"
      case None     => e.segmentId
    // The fatal marker is appended to the header line rather than to the location line.
    val fatal = if e.isFatal then " <<FATAL>>" else ""
    sb.append(s"${pad(indent)}⚠ VALIDATION ERROR$fatal\n")
    sb.append(s"${pad(indent + 1)}$loc: ${e.msg}\n")
    sb.toString

extension (n: Node)
  def pretty(indent: Int): String =
    n match
      // A segment is rendered on one line with its fields as comma-joined id=value pairs. Fields
      // (01,A) and (02,B) give "[01=A, 02=B]", and no fields give "[]".
      case SegmentNode(id, fields, meta) =>
        val fs = fields.map(f => s"${f.id}=${f.value}").mkString(", ")
        s"${pad(indent)}SEG $id [$fs]\n"

      case LogicalNode(name, fields, children, meta) =>
        val sb   = new StringBuilder
        val role = meta.role.map(r => s"($r)").getOrElse("")
        // Only a node named exactly "HL" is shown as a LOOP with its role. Any other name becomes
        // a STRUCT and its role is not printed.
        if name == "HL" then sb.append(s"${pad(indent)}LOOP $name $role\n")
        else sb.append(s"${pad(indent)}STRUCT $name\n")

        // The Fields block appears only when there are fields. Children are then rendered
        // recursively one level down, so deeper logical nesting keeps indenting.
        if fields.nonEmpty then
          sb.append(s"${pad(indent + 1)}Fields:\n")
          fields.foreach { f =>
            sb.append(s"${pad(indent + 2)}${f.id}=${f.value}\n")
          }

        children.foreach { c =>
          sb.append(c.pretty(indent + 1))
        }
        sb.toString

      case HLRef(idx) =>
        s"${pad(indent)}HL-REF($idx)\n"

extension (a: AckSummary)
  def pretty(indent: Int): String =
    val sb = new StringBuilder
    sb.append(s"${pad(indent)}AckSummary\n")
    sb.append(s"${pad(indent + 1)}CanAcknowledge: ${a.canAcknowledge}\n")
    // The FatalError line appears only when a fatal error message is present.
    a.fatalError.foreach(msg => sb.append(s"${pad(indent + 1)}FatalError: $msg\n"))

    a.functionalGroups.foreach(g => sb.append(g.pretty(indent + 1)))

    // The envelope findings label is printed only when the list is non-empty, with each finding
    // two levels down.
    if a.envelopeFindings.nonEmpty then
      sb.append(s"${pad(indent + 1)}EnvelopeFindings:\n")
      a.envelopeFindings.foreach { f =>
        sb.append(f.pretty(indent + 2))
      }

    sb.toString

extension (g: GsAckSummary)
  def pretty(indent: Int): String =
    val sb = new StringBuilder
    sb.append(
      s"${pad(indent)}GS ${g.functionalId} (${g.groupControlNumber}) [${g.status}]\n"
    )
    sb.append(
      s"${pad(indent + 1)}Counts: received=${g.receivedCount}, accepted=${g.acceptedCount}, rejected=${g.rejectedCount}\n"
    )

    // Each section follows the same pattern: its label appears only when the list is non-empty,
    // sections come in this fixed order, and items sit two levels under the group header.
    if g.groupErrors.nonEmpty then
      sb.append(s"${pad(indent + 1)}GroupErrors:\n")
      g.groupErrors.foreach(err => sb.append(s"${pad(indent + 2)}$err\n"))

    if g.segmentErrors.nonEmpty then
      sb.append(s"${pad(indent + 1)}SegmentErrors:\n")
      g.segmentErrors.foreach(e => sb.append(e.pretty(indent + 2)))

    if g.findings.nonEmpty then
      sb.append(s"${pad(indent + 1)}Findings:\n")
      g.findings.foreach(f => sb.append(f.pretty(indent + 2)))

    if g.transactions.nonEmpty then
      sb.append(s"${pad(indent + 1)}Transactions:\n")
      g.transactions.foreach(t => sb.append(t.pretty(indent + 2)))

    sb.toString

extension (s: StAckSummary)
  def pretty(indent: Int): String =
    val sb = new StringBuilder
    // The accepted flag picks the ACCEPTED or REJECTED tag.
    sb.append(
      s"${pad(indent)}ST ${s.transactionSetId} (${s.controlNumber}) ${if s.accepted then "[ACCEPTED]"
        else "[REJECTED]"}\n"
    )

    if s.elementErrors.nonEmpty then
      sb.append(s"${pad(indent + 1)}ElementErrors:\n")
      s.elementErrors.foreach(e => sb.append(e.pretty(indent + 2)))

    if s.transactionErrors.nonEmpty then
      sb.append(s"${pad(indent + 1)}TransactionErrors:\n")
      s.transactionErrors.foreach(e => sb.append(s"${pad(indent + 2)}$e\n"))

    if s.findings.nonEmpty then
      sb.append(s"${pad(indent + 1)}Findings:\n")
      s.findings.foreach(f => sb.append(f.pretty(indent + 2)))

    if s.diagnostics.nonEmpty then
      sb.append(s"${pad(indent + 1)}Diagnostics:\n")
      s.diagnostics.foreach(d => sb.append(s"${pad(indent + 2)}- ${d.message}\n"))

    sb.toString

extension (f: ParseFinding)
  def pretty(indent: Int): String =
    // The bracketed location needs a non-empty segment id. Some("ISA") with index Some(0) gives "
    // [ISA@0]", but a missing segment id drops the location entirely, even when an index is
    // present.
    val locSegment = f.segmentId.getOrElse("")
    val locIndex   = f.segmentIndex.map(i => s"@$i").getOrElse("")
    val loc =
      if locSegment.nonEmpty then s" [$locSegment$locIndex]"
      else ""
    s"${pad(indent)}${f.severity} ${f.code}${loc}: ${f.message}\n"

extension (e: AckError)
  def pretty(indent: Int): String =
    // The element index is optional: Some(2) appends ".2", and None leaves just segment@index.
    s"${pad(indent)}${e.level} error at ${e.segmentId}@${e.segmentIndex}${e.elementIndex.fold("")(i => s".$i")} code=${e.errorCode}\n"

extension (e: ElementAckError)
  def pretty(indent: Int): String =
    // Unlike AckError, the element index here is always printed.
    s"${pad(indent)}${e.segmentId}@${e.segmentIndex}.${e.elementIndex} code=${e.error}\n"

extension (wf: WellFormedDoc)
  def pretty(indent: Int): String =
    val sb = new StringBuilder
    sb.append(s"${pad(indent)}WellFormedDoc\n")
    sb.append(wf.interchange.pretty(indent + 1))
    sb.toString

extension (ic: WFInterchange)
  def pretty(indent: Int): String =
    val sb = new StringBuilder
    // Mirrors the Interchange renderer, with a "WF" prefix on the header.
    sb.append(s"${pad(indent)}WF Interchange (${ic.usageIndicator})\n")
    sb.append(s"${pad(indent + 1)}Sender:   ${ic.sender}\n")
    sb.append(s"${pad(indent + 1)}Receiver: ${ic.receiver}\n")
    sb.append(s"${pad(indent + 1)}Control#: ${ic.controlNumber}\n")
    sb.append(s"${pad(indent + 1)}Version:  ${ic.version}\n")
    ic.groups.foreach(g => sb.append(g.pretty(indent + 1)))
    ic.validationErrors.foreach(err => sb.append(err.pretty(indent + 1)))
    sb.toString

extension (g: WFFunctionalGroup)
  def pretty(indent: Int): String =
    // Business groups carry the full GS header fields, while ack groups show only their control
    // number and acknowledgments.
    g match
      case bg: WFBusinessGroup =>
        val sb = new StringBuilder
        sb.append(s"${pad(indent)}WF GS ${bg.functionalId}\n")
        sb.append(s"${pad(indent + 1)}AppSender:   ${bg.appSender}\n")
        sb.append(s"${pad(indent + 1)}AppReceiver: ${bg.appReceiver}\n")
        sb.append(s"${pad(indent + 1)}Version:     ${bg.version.pretty()}\n")
        sb.append(s"${pad(indent + 1)}Control#:    ${bg.controlNumber}\n")
        bg.transactions.foreach(t => sb.append(t.pretty(indent + 1)))
        sb.toString
      case ag: WFAckGroup =>
        val sb = new StringBuilder
        sb.append(s"${pad(indent)}WF GS-ACK (${ag.controlNumber})\n")
        ag.acknowledgments.foreach(t => sb.append(t.pretty(indent + 1)))
        sb.toString

extension (t: WFTransaction)
  def pretty(indent: Int): String =
    val sb = new StringBuilder
    sb.append(s"${pad(indent)}WF ST ${t.transactionSetId} (${t.controlNumber})\n")
    // The transaction's segments are rendered one level beneath the WF ST header.
    sb.append(t.segments.pretty(indent + 1))
    sb.toString
