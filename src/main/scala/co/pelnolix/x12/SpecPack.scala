/*
 * Converts an X12Specification to and from a line-per-record, pipe-delimited text form. pack
 * writes the header, the optional CTT line, then every node depth-first (loops closed by END
 * lines), and finally the code lists. unpack rebuilds the tree in one pass with three pieces of
 * shared state: an open-segment accumulator, a stack of open loop frames, and a pending RULE
 * header. Any SEG, LOOP, NLOOP, END, CODE or CTT line first moves the open segment into the
 * innermost open container. Predicates are written as nested call syntax and parsed back by
 * recursive descent over top-level commas.
 */
package co.pelnolix.x12

import model.*
import model.spec.*

/**
  * Packing/unpacking for X12Specification in a line-based, pipe-delimited text format.
  *
  * Grammar (one record per line, pipe-delimited):
  *   - Spec header:
  *       X|<transactionSetId>|<versionMajor>
  *   - Segment:
  *       SEG|<segmentId>|<presence>|<maxOccurs>
  *   - Loop (plain):
  *       LOOP|<loopId>|<presence>|<maxOccurs>|<minOccurs>
  *       ... nested lines (SEG/LOOP/NLOOP/ELM/RULE/MUST/WHEN) ...
  *       END
  *   - Nested loop (hierarchical break):
  *       NLOOP|<loopId>|<presence>|<maxOccurs>|<minOccurs>|<nestingKey>
  *       ... nested lines ...
  *       END
  *   - Element:
  *       ELM|<elementId>|<presence>|<typeCode>|<minLen>|<maxLen>|<codeListKeyOrEmpty>
  *
  *   - Rule:
  *       RULE|<SEVERITY>|<ruleIdOrEmpty>
  *   - WHEN:
  *       WHEN|<predicate>
  *   - MUST:
  *       MUST|<predicate>
  *
  *   - Code list:
  *       CODE|<key>|<comma-separated-values>
  *
  *   - CTT semantics:
  *       CTT|<segmentId>
  *
  * Core predicate syntax (X12FieldRef is encoded as):
  *   - simple:    <elementId>
  *   - composite: <elementId>.<componentId>
  *
  * Predicates:
  *   - Exists(ref)                => EXISTS(ref)
  *   - Equals(ref, value)         => ref="value"
  *   - InSet(ref, values)         => IN(ref,v1,v2,...)
  *   - AndSpec(list)              => AND(p1,p2,...)
  *   - OrSpec(list)               => OR(p1,p2,...)
  *   - XorSpec(list)              => XOR(p1,p2,...)
  *   - NotSpec(p)                 => NOT(p)
  */
extension (spec: X12Specification)

  /** Serialize to one-container-per-line packed text. */
  def pack(): Vector[String] =
    val out = Vector.newBuilder[String]
    out += s"X|${spec.transactionSetId}|${spec.version.toMajor}"

    // At most one CTT line is written, and it comes right after the header, before any node.
    spec.cttCountSegmentId.foreach { segId =>
      out += s"CTT|$segId"
    }

    // Root nodes are written in their stored order, and unpack rebuilds the root in the same
    // order.
    spec.root.foreach(node => spec.packNode(node, out))

    // Stable ordering for reproducible output.
    spec.codeLists.toVector.sortBy(_._1).foreach { (key, values) =>
      // Values are sorted as well as keys, so equal specs pack to identical lines whatever order
      // their sets iterate in.
      out += s"CODE|$key|${values.toVector.sorted.mkString(",")}"
    }

    out.result()

  /**
   * Emits the rule lines for one container. A RULE line is followed by an optional WHEN line and
   * always by exactly one MUST line, which is the order unpack's state machine requires.
   */
  private[x12] def packRules(
    rules: Vector[RuleSpec],
    out: scala.collection.mutable.Builder[String, Vector[String]]
  ): Unit =
    rules.foreach { r =>
      // An empty id still leaves a trailing empty field; unpack then generates an id from the
      // owner and position. unpack looks the severity up by its upper-cased name.
      out += s"RULE|${r.severity.toString.toUpperCase}|${r.id}"
      r.when.foreach(w => out += s"WHEN|${spec.packPredicate(w)}")
      out += s"MUST|${spec.packPredicate(r.must)}"
    }

  /** Predicate packer. */
  def packPredicate(p: FieldPredicateSpec): String =
    p match
      case Equals(ref, v) =>
        // The value is wrapped in double quotes; parseEquals strips one quote from each end when
        // reading it back.
        s"${spec.packRef(ref)}=\"$v\""
      case Exists(ref) =>
        s"EXISTS(${spec.packRef(ref)})"
      case InSet(ref, values) =>
        // The field reference comes first and the values follow, so parseIn treats the first
        // top-level item as the reference.
        s"IN(${spec.packRef(ref)},${values.mkString(",")})"
      case AndSpec(ps) =>
        s"AND(${ps.map(spec.packPredicate).mkString(",")})"
      case OrSpec(ps) =>
        s"OR(${ps.map(spec.packPredicate).mkString(",")})"
      case XorSpec(ps) =>
        s"XOR(${ps.map(spec.packPredicate).mkString(",")})"
      case NotSpec(p) =>
        s"NOT(${spec.packPredicate(p)})"

  /**
   * Only the element and component ids are written; the segment part of the reference is dropped,
   * and parseRef fills it with an empty string.
   */
  private[x12] def packRef(ref: X12FieldRef): String =
    ref match
      case SimpleField(_, elem)          => elem
      case CompositeField(_, elem, comp) => s"$elem.$comp"

  /**
   * Recursively writes one node. A segment has no closing line because unpack ends it when the
   * next container line appears; loops are bracketed by END.
   */
  private[x12] def packNode(
    node: NodeSpec,
    out: scala.collection.mutable.Builder[String, Vector[String]]
  ): Unit =
    node match
      case s: SegmentNodeSpec =>
        out += s"SEG|${s.id}|${s.presence.encode}|${s.maxOccurs}"
        spec.packRules(s.rules, out)
        s.elements.foreach(e => spec.packElement(e, out))

      case l: LoopSegmentSpec =>
        out += s"LOOP|${l.id}|${l.presence.encode}|${l.maxOccurs}|${l.minOccurs}"
        // A loop's rules and elements must come before its body. During unpack no segment is open
        // at this point, so these lines attach to the loop frame; if they followed a SEG line they
        // would attach to that segment instead.
        spec.packRules(l.rules, out)
        l.elements.foreach(e => spec.packElement(e, out))
        l.body.foreach(n => spec.packNode(n, out))
        out += "END"

      case n: NestedLoopSegmentSpec =>
        // The nesting key is written as a sixth field, which is the only difference from a plain
        // LOOP line.
        out += s"NLOOP|${n.id}|${n.presence.encode}|${n.maxOccurs}|${n.minOccurs}|${n.nestingKey.value}"
        spec.packRules(n.rules, out)
        n.elements.foreach(e => spec.packElement(e, out))
        n.body.foreach(n => spec.packNode(n, out))
        out += "END"

  private[x12] def packElement(
    e: ElementSpec,
    out: scala.collection.mutable.Builder[String, Vector[String]]
  ): Unit =
    // The ELM line always has seven fields. With no code list the last field is empty, and
    // splitLine keeps it because it splits with limit -1.
    val base = s"ELM|${e.id.value}|${e.presence.encode}|${e.dataType}|${e.minLength}|${e.maxLength}"
    e.codeListRef match
      case Some(ref) => out += s"$base|${ref.value}"
      case None      => out += s"$base|"

object SpecPack:

  /** Deserialize / unpack the SpecPack line format into X12Specification. */
  def unpack(lines0: Seq[String]): X12Specification =
    // Lines are trimmed, and blank lines and lines starting with '#' are dropped before any
    // parsing, so comments and spacing may appear anywhere.
    val lines =
      lines0.iterator
        .map(_.trim)
        .filter(l => l.nonEmpty && !l.startsWith("#"))
        .toVector

    if lines.isEmpty then throw new IllegalArgumentException("Empty packed spec")

    val header = splitLine(lines.head)
    // The first kept line must be the header, with the tag X and exactly three fields. For
    // example, X|850 is rejected because it has only two fields.
    if header.headOption.contains("X") == false || header.length != 3 then
      throw new IllegalArgumentException(s"Invalid spec header (expected X|<tx>|<ver>): ${lines.head}")

    val txSetId          = header(1)
    val version          = SupportedX12Version.fromMajor(header(2))
    var cttCountSegment: Option[String] = None

    // Top-level nodes
    val rootBody = scala.collection.mutable.ArrayBuffer.empty[NodeSpec]
    val codeLists =
      scala.collection.mutable.LinkedHashMap.empty[String, Set[String]]

    // Mutable accumulator for the currently open segment
    final case class SegmentBuilder(
      id: String,
      presence: Presence,
      maxOccurs: Int,
      elements: scala.collection.mutable.ArrayBuffer[ElementSpec],
      rules: scala.collection.mutable.ArrayBuffer[RuleSpec]
    )

    // Tells a loop frame whether it closes into a plain loop or a nested loop.
    sealed trait LoopKind

    object LoopKind:
      case object Plain  extends LoopKind
      case object Nested extends LoopKind

    // Mutable frame for nested loops
    final case class LoopFrame(
      kind: LoopKind,
      id: String,
      presence: Presence,
      maxOccurs: Int,
      minOccurs: Int,
      nestingKey: Option[ElementId],
      elements: scala.collection.mutable.ArrayBuffer[ElementSpec],
      rules: scala.collection.mutable.ArrayBuffer[RuleSpec],
      body: scala.collection.mutable.ArrayBuffer[NodeSpec]
    )

    // Loop frames that are open but not yet closed; the last entry is the innermost loop. END pops
    // a frame and attaches the finished node to the new top, or to the root when the stack is
    // empty.
    val loopStack = scala.collection.mutable.ArrayBuffer.empty[LoopFrame]

    // Current open segment accumulator
    var curSeg: Option[SegmentBuilder] = None

    // Pending rule header (MUST belongs to RULE)
    var pendingRuleSeverity: Option[RuleSeverity] = None
    // RULE sets these three fields, WHEN fills in the condition, and MUST builds the RuleSpec and
    // clears them all.
    var pendingRuleWhen: Option[FieldPredicateSpec] = None
    var pendingRuleId: Option[String] = None

    // Selects the container a finished node belongs to: the innermost open loop, or the root when
    // no loop is open.
    def curBodyBuf: scala.collection.mutable.ArrayBuffer[NodeSpec] =
      if loopStack.nonEmpty then loopStack.last.body else rootBody

    // Turns the open segment into a SegmentNodeSpec and appends it to curBodyBuf. This must run
    // before the loop stack changes, so the segment lands in the container it was declared in.
    // Calling it with no open segment does nothing.
    def closeCurSegIfAny(): Unit =
      curSeg.foreach { sb =>
        val seg = SegmentNodeSpec(
          id = sb.id,
          presence = sb.presence,
          elements = sb.elements.toVector,
          maxOccurs = sb.maxOccurs,
          rules = sb.rules.toVector
        )
        curBodyBuf += seg
      }
      curSeg = None

    def parseInt(s: String, ctx: String): Int =
      try s.toInt
      catch case _: NumberFormatException => throw new IllegalArgumentException(s"Invalid integer '$s' in $ctx")

    def parseElement(parts: Array[String], rawLine: String): ElementSpec =
      // ELM|<id>|<presence>|<typeCode>|<minLen>|<maxLen>|<codeListKeyOrEmpty>
      if parts.length != 7 then throw new IllegalArgumentException(s"Invalid ELM line (expected 7 fields): $rawLine")
      // The declared seven-field layout is checked above, so parts(6) always exists at this point.
      // Both lengths must parse as integers, and an empty last field means the element has no code
      // list.
      ElementSpec(
        id = ElementId(parts(1)),
        presence = Presence.decode(parts(2)),
        dataType = X12Type.fromValue(parts(3)),
        minLength = parseInt(parts(4), rawLine),
        maxLength = parseInt(parts(5), rawLine),
        codeListRef = if parts(6) == null || parts(6).isEmpty then None else Some(SegRef(parts(6)))
      )

    def addElementToCurrentContainer(e: ElementSpec, rawLine: String): Unit =
      // An element belongs to the open segment first; only when no segment is open does it go to
      // the innermost loop frame.
      if curSeg.isDefined then curSeg.get.elements += e
      else if loopStack.nonEmpty then loopStack.last.elements += e
      else throw new IllegalArgumentException(s"ELM with no active SEG/LOOP/NLOOP: $rawLine")

    def openSegment(parts: Array[String], rawLine: String): Unit =
      // SEG|<id>|<presence>|<maxOccurs>
      if parts.length != 4 then throw new IllegalArgumentException(s"Invalid SEG line (expected 4 fields): $rawLine")
      // Opening a SEG implicitly closes the previous one, so consecutive segments become siblings
      // in the same container.
      closeCurSegIfAny()
      curSeg = Some(
        SegmentBuilder(
          id = parts(1),
          presence = Presence.decode(parts(2)),
          maxOccurs = parseInt(parts(3), rawLine),
          elements = scala.collection.mutable.ArrayBuffer.empty,
          rules = scala.collection.mutable.ArrayBuffer.empty
        )
      )

    def openLoop(kind: LoopKind, parts: Array[String], rawLine: String): Unit =
      // The open segment is closed before the frame is pushed, so it stays a sibling in the
      // enclosing container instead of entering the new loop.
      closeCurSegIfAny()
      val (id, pres, maxR, minR, nestingKey) = kind match
        case LoopKind.Plain =>
          // LOOP|<id>|<presence>|<maxOccurs>|<minOccurs>
          if parts.length != 5 then throw new IllegalArgumentException(s"Invalid LOOP line (expected 5 fields): $rawLine")
          (parts(1), Presence.decode(parts(2)), parseInt(parts(3), rawLine), parseInt(parts(4), rawLine), Option.empty[ElementId])

        case LoopKind.Nested =>
          // NLOOP|<id>|<presence>|<maxOccurs>|<minOccurs>|<nestingKey>
          if parts.length != 6 then throw new IllegalArgumentException(s"Invalid NLOOP line (expected 6 fields): $rawLine")
          (
            parts(1),
            Presence.decode(parts(2)),
            parseInt(parts(3), rawLine),
            parseInt(parts(4), rawLine),
            Some(ElementId(parts(5)))
          )

      // The new frame becomes the innermost container, and later ELM and rule lines attach to it
      // until a SEG line opens.
      loopStack += LoopFrame(
        kind = kind,
        id = id,
        presence = pres,
        maxOccurs = maxR,
        minOccurs = minR,
        nestingKey = nestingKey,
        elements = scala.collection.mutable.ArrayBuffer.empty,
        rules = scala.collection.mutable.ArrayBuffer.empty,
        body = scala.collection.mutable.ArrayBuffer.empty
      )

    def closeLoop(rawLine: String): Unit =
      // This must run before the frame is popped so the loop's last segment is placed in that
      // loop's body. For example, in LOOP, SEG, END the segment belongs to the loop.
      closeCurSegIfAny()
      if loopStack.isEmpty then throw new IllegalArgumentException("END with no open loop")
      val frame = loopStack.remove(loopStack.length - 1)

      val node: NodeSpec = frame.kind match
        case LoopKind.Plain =>
          LoopSegmentSpec(
            id = frame.id,
            presence = frame.presence,
            elements = frame.elements.toVector,
            maxOccurs = frame.maxOccurs,
            minOccurs = frame.minOccurs,
            rules = frame.rules.toVector,
            body = frame.body.toVector
          )
        case LoopKind.Nested =>
          NestedLoopSegmentSpec(
            id = frame.id,
            presence = frame.presence,
            elements = frame.elements.toVector,
            maxOccurs = frame.maxOccurs,
            minOccurs = frame.minOccurs,
            rules = frame.rules.toVector,
            body = frame.body.toVector,
            nestingKey = frame.nestingKey.getOrElse(throw new IllegalArgumentException("Missing nestingKey in NLOOP frame"))
          )

      // The finished loop joins its parent loop's body, or the root at top level.
      if loopStack.nonEmpty then loopStack.last.body += node
      else rootBody += node

    def parseCode(parts: Array[String], rawLine: String): Unit =
      // CODE|<key>|<csv>
      if parts.length == 2 then
        // A CODE line with no value field at all, such as CODE|K1, gets this more specific message
        // before the general field-count check.
        throw new IllegalArgumentException(
          s"Invalid CODE line: you must specify at least one valid code value for code-list key '${parts(1)}'. " +
            "This usually means an ID-typed element references a code list, but the source spec does not enumerate any allowed values. " +
            s"Line: $rawLine"
        )
      if parts.length != 3 then throw new IllegalArgumentException(s"Invalid CODE line (expected 3 fields): $rawLine")
      val key = parts(1)
      // Values are trimmed and blanks are dropped. For example, CODE|K1| a ,, b gives the set {a,
      // b}, while CODE|K1| or CODE|K1|, leaves the set empty and is rejected below.
      val values =
        if parts(2).isEmpty then Set.empty[String]
        else parts(2).split(',').iterator.map(_.trim).filter(_.nonEmpty).toSet
      if values.isEmpty then
        throw new IllegalArgumentException(
          s"Invalid CODE line: you must specify at least one valid code value for code-list key '$key' " +
            "has no allowed values. " +
            "This usually means an ID-typed element references a code list, but the source spec does not enumerate any allowed values. " +
            s"Line: $rawLine"
        )
      // A repeated key replaces the earlier set.
      codeLists.update(key, values)

    // The header was consumed above; each remaining line is dispatched on its first field.
    val body = lines.drop(1)
    body.foreach { line =>
      val parts = splitLine(line)
      val tag   = parts.headOption.getOrElse("")

      tag match
        case "SEG" => openSegment(parts, line)
        case "ELM" => addElementToCurrentContainer(parseElement(parts, line), line)

        case "RULE" =>
          // RULE|<SEVERITY>|<ruleIdOrEmpty>
          if parts.length < 2 || parts.length > 3 then throw new IllegalArgumentException(s"Invalid RULE line: $line")
          // The name is trimmed and upper-cased before the lookup, so info and INFO resolve alike
          // whenever the enum defines an upper-case case of that name.
          val sev =
            try RuleSeverity.valueOf(parts(1).trim.toUpperCase())
            catch case _: IllegalArgumentException => throw new IllegalArgumentException(s"Invalid RULE severity '${parts(1)}' in line: $line")
          pendingRuleSeverity = Some(sev)
          // A missing third field and an empty third field both mean no explicit id.
          pendingRuleId = if parts.length == 3 && parts(2).nonEmpty then Some(parts(2)) else None
          // Clearing the condition stops a WHEN from an earlier RULE header from carrying into
          // this one.
          pendingRuleWhen = None

        case "WHEN" =>
          // WHEN|<predicate>
          if pendingRuleSeverity.isEmpty then throw new IllegalArgumentException(s"WHEN without RULE: $line")
          // A second WHEN line before MUST replaces the first one.
          pendingRuleWhen = Some(parsePredicate(parts(1)))

        case "MUST" =>
          // MUST|<predicate> — completes the pending RULE
          if pendingRuleSeverity.isEmpty then throw new IllegalArgumentException(s"MUST without RULE: $line")
          val must = parsePredicate(parts(1))
          val rule =
            RuleSpec(
              id = pendingRuleId.getOrElse {
                // Without an explicit id, the id is built from the owner and the number of rules
                // it already has. For example, a third rule on an open segment N1 gets N1#rule[2].
                val owner =
                  curSeg.map(_.id).orElse(loopStack.lastOption.map(_.id)).getOrElse("<root>")
                val idx =
                  curSeg.map(_.rules.size).orElse(loopStack.lastOption.map(_.rules.size)).getOrElse(0)
                s"$owner#rule[$idx]"
              },
              when = pendingRuleWhen,
              must = must,
              severity = pendingRuleSeverity.get
            )

          // The same rule as for elements: the open segment takes the rule, otherwise the
          // innermost loop does, and at root level the line is rejected.
          if curSeg.isDefined then curSeg.get.rules += rule
          else if loopStack.nonEmpty then loopStack.last.rules += rule
          else throw new IllegalArgumentException(s"RULE with no active SEG/LOOP")

          pendingRuleSeverity = None
          pendingRuleWhen = None
          pendingRuleId = None

        case "LOOP" =>
          openLoop(LoopKind.Plain, parts, line)

        case "NLOOP" =>
          openLoop(LoopKind.Nested, parts, line)

        case "END" =>
          if parts.length != 1 then throw new IllegalArgumentException(s"Invalid END line: $line")
          closeLoop(line)

        case "CODE" =>
          // Code lists are not part of the node tree, so a CODE line ends any open segment but
          // leaves open loops as they are.
          closeCurSegIfAny()
          parseCode(parts, line)

        case "CTT" =>
          // CTT|<segmentId>
          if parts.length != 2 then throw new IllegalArgumentException(s"Invalid CTT line (expected 2 fields): $line")
          closeCurSegIfAny()
          // A later CTT line overwrites an earlier one.
          cttCountSegment = Some(parts(1))

        case other =>
          throw new IllegalArgumentException(s"Unknown packed spec line: $line")
    }

    // Close any trailing open segment (root-level)
    closeCurSegIfAny()

    // Each LOOP or NLOOP needs a matching END; the count tells how many were left open.
    if loopStack.nonEmpty then throw new IllegalArgumentException(s"Unclosed LOOP/NLOOP blocks: ${loopStack.length}")

    X12Specification(
      transactionSetId = txSetId,
      version = version,
      root = rootBody.toVector,
      codeLists = codeLists.toMap,
      cttCountSegmentId = cttCountSegment
    )

  // ----------------------------
  // Parsing helpers
  // ----------------------------

  private def splitLine(line: String): Array[String] =
    // Keep trailing empty fields (limit -1)
    line.split("\\|", -1)

  private def parsePredicate(s: String): FieldPredicateSpec =
    // Small recursive-descent parser for the syntax produced by pack.
    if s.startsWith("AND(") then AndSpec(parseList(s))
    else if s.startsWith("OR(") then OrSpec(parseList(s))
    else if s.startsWith("XOR(") then XorSpec(parseList(s))
    else if s.startsWith("NOT(") then NotSpec(parsePredicate(stripParens(s)))
    else if s.startsWith("EXISTS(") then Exists(parseRef(stripParens(s)))
    else if s.startsWith("IN(") then
      val (ref, vals) = parseIn(s)
      InSet(ref, vals)
    else
      // Equals is: <ref>="value"
      parseEquals(s)

  // Text between the first '(' and the last ')'
  private def stripParens(s: String): String =
    // The first '(' and the last ')' are used, so nesting stays intact. For example,
    // NOT(EXISTS(01)) gives EXISTS(01).
    s.substring(s.indexOf('(') + 1, s.lastIndexOf(')'))

  private def parseList(s: String): Vector[FieldPredicateSpec] =
    // Splits an AND, OR or XOR argument list at top level and parses each item recursively.
    splitTopLevelCsv(stripParens(s)).map(parsePredicate)

  private def parseEquals(s: String): Equals =
    // The line is split at the first '=' only, so 01="A=B" yields the reference 01 and the value
    // A=B.
    val Array(lhs, rhs) = s.split("=", 2)
    // rhs is quoted
    Equals(parseRef(lhs), rhs.stripPrefix("\"").stripSuffix("\""))

  private def parseIn(s: String): (X12FieldRef, Set[String]) =
    // The first item is the field reference and the rest are values. IN(01) gives an empty value
    // set.
    val parts = splitTopLevelCsv(stripParens(s))
    if parts.isEmpty then throw new IllegalArgumentException(s"Invalid IN predicate (missing field reference): $s")
    val ref  = parseRef(parts.head)
    // Values are trimmed, blank ones are dropped and duplicates collapse into the set.
    val vals = parts.tail.map(_.trim).filter(_.nonEmpty).toSet
    (ref, vals)

  /**
   * Tracks parenthesis depth and quote state so commas inside nested calls or quoted values do not
   * split. For example, EXISTS(01),OR(02="A",EXISTS(03)) splits into two items.
   */
  private[x12] def splitTopLevelCsv(s: String): Vector[String] =
    // Splits on commas not nested in parentheses or quotes.
    val out = scala.collection.mutable.ArrayBuffer.empty[String]
    val cur = new StringBuilder
    var depth = 0
    var inQuote = false
    s.foreach { ch =>
      // A quote toggles the quoted state and is kept, so later Equals parsing still sees it.
      if ch == '"' then
        inQuote = !inQuote
        cur.append(ch)
      else if ch == '(' && !inQuote then
        depth += 1
        cur.append(ch)
      else if ch == ')' && !inQuote then
        // Depth never drops below zero, so an unmatched ')' does not cause later top-level commas
        // to be treated as nested.
        if depth > 0 then depth -= 1
        cur.append(ch)
      else if ch == ',' && !inQuote && depth == 0 then
        out += cur.toString.trim
        cur.clear()
      else cur.append(ch)
    }
    out += cur.toString.trim
    // The last item is added after the loop. Empty items are then dropped, so an empty list or a
    // trailing comma adds no predicate.
    out.toVector.filter(_.nonEmpty)

  private def parseRef(s: String): X12FieldRef =
    if s.contains('.') then
      // The split happens at the first dot only. For example, C040.01 becomes the element C040
      // with the component 01.
      val Array(elem, comp) = s.split("\\.", 2)
      CompositeField("", elem, comp)
    else
      SimpleField("", s)
