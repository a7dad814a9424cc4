/*
 * Converts an X12Specification to and from a line-oriented, pipe-delimited text format and back.
 * pack walks the node tree depth-first and writes a header, an optional CTT line, each node with
 * its rules and elements, and then the code lists sorted by key. Loops are closed by END lines,
 * while a segment simply ends at the next structural line. unpack reverses this with a stack of
 * open loop frames and at most one open segment builder, while pending RULE/WHEN state waits for
 * its MUST line. Predicates are written as nested prefix expressions and parsed back by matching
 * their leading keyword.
 */
package co.pelnolix.x12
package spec

import co.pelnolix.x12.model.*
import co.pelnolix.x12.model.spec.*
import scala.collection.mutable

extension (spec: X12Specification)

    /**
     * The output order is header, optional CTT, depth-first nodes, then CODE lines, and unpack
     * expects the header first.
     */
    def pack(): Vector[String] =
        val out = Vector.newBuilder[String]

        // The version is written in its major form, which unpack turns back with
        // SupportedX12Version.fromMajor.
        out += s"X|${spec.transactionSetId}|${spec.version.toMajor}"
        spec.cttCountSegmentId.foreach { segId =>
            out += s"CTT|${segId}"
        }

        spec.root.foreach(packNode(_, out))

        // Keys and values are both sorted, so the output does not depend on map or set iteration
        // order; for example {"B" -> {"Y","X"}} becomes "CODE|B|X,Y".
        spec.codeLists.toVector.sortBy(_._1).foreach { case (key, values) =>
            out += s"CODE|${key}|${values.toVector.sorted.mkString(",")}"
        }

        out.result()

    /**
     * The id is always written, so every RULE line produced here has three fields, and WHEN
     * appears only when the rule has a condition.
     */
    private[spec] def packRules(rules: Vector[RuleSpec], out: mutable.Builder[String, Vector[String]]): Unit =
        rules.foreach { r =>
            // capitalize in unpack only upper-cases the first character, so the rest of this
            // upper-cased text must already match the RuleSeverity case name.
            out += s"RULE|${r.severity.toString.toUpperCase}|${r.id}"
            r.when.foreach(w => out += s"WHEN|${packPredicate(w)}")
            out += s"MUST|${packPredicate(r.must)}"
        }

    /**
     * Renders a predicate tree as nested prefix calls; for example AndSpec(Exists(01),
     * Equals(02,"X")) becomes AND(EXISTS(01),02="X").
     */
    def packPredicate(p: FieldPredicateSpec): String = p match
        // Only Equals values are wrapped in quotes, and parseEquals strips one leading and one
        // trailing quote.
        case Equals(ref, v)         => s"${packRef(ref)}=\"$v\""
        case Exists(ref)            => s"EXISTS(${packRef(ref)})"
        // Set values are written bare, and parseIn splits them on every comma.
        case InSet(ref, values)     => s"IN(${packRef(ref)},${values.mkString(",")})"
        case AndSpec(ps)            => s"AND(${ps.map(packPredicate).mkString(",")})"
        case OrSpec(ps)             => s"OR(${ps.map(packPredicate).mkString(",")})"
        case XorSpec(ps)            => s"XOR(${ps.map(packPredicate).mkString(",")})"
        case NotSpec(p)             => s"NOT(${packPredicate(p)})"

    /**
     * The first field of the reference is dropped, so parseRef later rebuilds it as an empty
     * string; for example CompositeField(_, "03", "2") becomes "03.2".
     */
    private[spec] def packRef(ref: co.pelnolix.x12.model.X12FieldRef): String = ref match
        case co.pelnolix.x12.model.SimpleField(_, elem) => elem
        case co.pelnolix.x12.model.CompositeField(_, elem, comp) => s"${elem}.$comp"

    /**
     * Only loops get an END line, because a segment's extent ends at the next SEG, LOOP, NLOOP,
     * END, CTT or CODE line during unpack.
     */
    private[spec] def packNode(node: NodeSpec, out: mutable.Builder[String, Vector[String]]): Unit = node match
        case s: SegmentNodeSpec =>
            out += s"SEG|${s.id}|${s.presence.encode}|${s.maxOccurs}"
            packRules(s.rules, out)
            s.elements.foreach(packElement(_, out))

        case l: LoopSegmentSpec =>
            // maxOccurs is written before minOccurs, the order openLoop reads parts(3) and
            // parts(4) in.
            out += s"LOOP|${l.id}|${l.presence.encode}|${l.maxOccurs}|${l.minOccurs}"
            packRules(l.rules, out)
            // Loop elements come before the body so that unpack attaches them to the loop frame
            // before any SEG inside the loop opens a segment.
            l.elements.foreach(packElement(_, out))
            l.body.foreach(packNode(_, out))
            out += "END"

        case n: NestedLoopSegmentSpec =>
            out += s"NLOOP|${n.id}|${n.presence.encode}|${n.maxOccurs}|${n.minOccurs}|${n.nestingKey.value}"
            packRules(n.rules, out)
            n.elements.foreach(packElement(_, out))
            n.body.foreach(packNode(_, out))
            out += "END"

    private[spec] def packElement(e: ElementSpec, out: mutable.Builder[String, Vector[String]]): Unit =
        // The code-list slot is always present, possibly empty, so every ELM line has seven
        // fields.
        val base = s"ELM|${e.id.value}|${e.presence.encode}|${e.dataType}|${e.minLength}|${e.maxLength}"
        e.codeListRef match
            case Some(ref) => out += s"$base|${ref.value}"
            case None      => out += s"$base|"

object SpecPack:

    def unpack(lines0: Seq[String]): X12Specification =
        // Lines are trimmed first, so indented '#' lines also count as comments and
        // whitespace-only lines are dropped.
        val lines = lines0.iterator.map(_.trim).filter(l => l.nonEmpty && !l.startsWith("#")).toVector
        if lines.isEmpty then throw new IllegalArgumentException("Empty packed spec")

        // Header
        val header = splitLine(lines.head)
        // The header needs exactly three fields, with "X" first.
        if header.headOption != Some("X") || header.length != 3 then
            throw new IllegalArgumentException(s"Invalid spec header (expected X|<tx>|<ver>): ${lines.head}")
        val txSetId = header(1)
        val version = SupportedX12Version.fromMajor(header(2))

        // Builders
        case class SegmentBuilder(
            id: String,
            presence: Presence,
            maxOccurs: Int,
            elements: mutable.ArrayBuffer[ElementSpec],
            rules: mutable.ArrayBuffer[RuleSpec]
        )

        sealed trait LoopKind
        object LoopKind:
            case object Plain extends LoopKind
            case object Nested extends LoopKind

        // Holds a loop's parts in mutable buffers while it is open on loopStack; closeLoop freezes
        // them into an immutable node when END arrives.
        case class LoopFrame(
            kind: LoopKind,
            id: String,
            presence: Presence,
            maxOccurs: Int,
            minOccurs: Int,
            nestingKey: Option[ElementId],
            elements: mutable.ArrayBuffer[ElementSpec],
            rules: mutable.ArrayBuffer[RuleSpec],
            body: mutable.ArrayBuffer[NodeSpec]
        )

        val rootBody = mutable.ArrayBuffer.empty[NodeSpec]
        val codeLists = mutable.LinkedHashMap.empty[String, Set[String]]
        var cttCountSegmentId: Option[String] = None
        val loopStack = mutable.ArrayBuffer.empty[LoopFrame]
        // At most one segment is open at a time, because each structural line closes it before
        // doing its own work.
        var currentSegment: Option[SegmentBuilder] = None

        // Pending RULE state, completed by its MUST line
        var currentRuleSeverity: Option[RuleSeverity] = None
        var currentRuleWhen: Option[FieldPredicateSpec] = None
        var currentRuleId: Option[String] = None

        // New nodes go into the innermost open loop, or into the top level when no loop is open.
        def currentBody: mutable.ArrayBuffer[NodeSpec] =
            if loopStack.nonEmpty then loopStack.last.body else rootBody

        // Flushes the open segment into the current body, which keeps segments in the order their
        // SEG lines appeared.
        def closeCurrentSegment(): Unit =
            currentSegment.foreach { sb =>
                currentBody += SegmentNodeSpec(sb.id, sb.presence, sb.elements.toVector, sb.maxOccurs, sb.rules.toVector)
            }
            currentSegment = None

        def parseInt(s: String, ctx: String): Int =
            try s.toInt
            catch { case _: NumberFormatException => throw new IllegalArgumentException(s"Invalid integer '$s' in $ctx") }

        // Requires seven fields, which works only because splitLine keeps a trailing empty
        // code-list field.
        def parseElement(parts: Array[String], rawLine: String): ElementSpec =
            if parts.length != 7 then throw new IllegalArgumentException(s"Invalid ELM line (expected 7 fields): $rawLine")
            val elemId = ElementId(parts(1))
            val presence = Presence.decode(parts(2))
            val dataType = X12Type.fromValue(parts(3))
            val minLen = parseInt(parts(4), rawLine)
            val maxLen = parseInt(parts(5), rawLine)
            // An empty last field means the element has no code list.
            val codeRef = parts(6) match
                case null | "" => None
                case v         => Some(SegRef(v))
            ElementSpec(elemId, presence, dataType, minLen, maxLen, codeRef)

        // Elements go to the open segment first, so any ELM after a SEG inside a loop belongs to
        // that segment and not to the loop.
        def addElement(e: ElementSpec, rawLine: String): Unit =
            currentSegment match
                case Some(sb) => sb.elements += e
                case None =>
                    if loopStack.nonEmpty then loopStack.last.elements += e
                    else throw new IllegalArgumentException(s"ELM with no active SEG/LOOP/NLOOP: $rawLine")

        def openSegment(parts: Array[String], rawLine: String): Unit =
            if parts.length != 4 then throw new IllegalArgumentException(s"Invalid SEG line (expected 4 fields): $rawLine")
            // The previous segment is closed first, so a SEG line starts a sibling and never a
            // child segment.
            closeCurrentSegment()
            currentSegment = Some(
                SegmentBuilder(
                    id = parts(1),
                    presence = Presence.decode(parts(2)),
                    maxOccurs = parseInt(parts(3), rawLine),
                    elements = mutable.ArrayBuffer.empty,
                    rules = mutable.ArrayBuffer.empty
                )
            )

        def openLoop(kind: LoopKind, parts: Array[String], rawLine: String): Unit =
            // Closing the segment before pushing the frame keeps that segment in the parent body
            // and out of the new loop.
            closeCurrentSegment()
            val (id, pres, maxOcc, minOcc, nesting) =
                kind match
                    case LoopKind.Plain =>
                        if parts.length != 5 then throw new IllegalArgumentException(s"Invalid LOOP line (expected 5 fields): $rawLine")
                        (parts(1), Presence.decode(parts(2)), parseInt(parts(3), rawLine), parseInt(parts(4), rawLine), Option.empty[ElementId])
                    case LoopKind.Nested =>
                        if parts.length != 6 then throw new IllegalArgumentException(s"Invalid NLOOP line (expected 6 fields): $rawLine")
                        (parts(1), Presence.decode(parts(2)), parseInt(parts(3), rawLine), parseInt(parts(4), rawLine), Some(ElementId(parts(5))))
            loopStack += LoopFrame(
                kind = kind,
                id = id,
                presence = pres,
                maxOccurs = maxOcc,
                minOccurs = minOcc,
                nestingKey = nesting,
                elements = mutable.ArrayBuffer.empty,
                rules = mutable.ArrayBuffer.empty,
                body = mutable.ArrayBuffer.empty
            )

        def closeLoop(rawLine: String): Unit =
            closeCurrentSegment()
            if loopStack.isEmpty then throw new IllegalArgumentException(s"END with no open loop")
            // Pops the innermost frame; its node is then appended to the next outer frame's body,
            // or to rootBody at depth zero.
            val frame = loopStack.remove(loopStack.length - 1)
            val node: NodeSpec =
                frame.kind match
                    case LoopKind.Plain =>
                        LoopSegmentSpec(frame.id, frame.presence, frame.elements.toVector, frame.maxOccurs, frame.minOccurs, frame.rules.toVector, frame.body.toVector)
                    case LoopKind.Nested =>
                        // The nesting key is always set for Nested frames by openLoop, so
                        // getOrElse only guards the type's shape.
                        NestedLoopSegmentSpec(frame.id, frame.presence, frame.elements.toVector, frame.maxOccurs, frame.minOccurs, frame.rules.toVector, frame.body.toVector, nestingKey = frame.nestingKey.getOrElse(throw new IllegalArgumentException("Missing nestingKey in NLOOP frame")))
            if loopStack.nonEmpty then loopStack.last.body += node
            else rootBody += node

        def parseCode(parts: Array[String], rawLine: String): Unit =
            parts.length match {
                case 2 => // CODE|<key> with no allowed values
                    throw new IllegalArgumentException(
                        s"Invalid CODE line: you must specify at least one valid code value for code-list key '${parts(1)}'. " +
                        "This usually means an ID-typed element references a code list, but the source spec does not enumerate any allowed values. " +
                        s"Line: $rawLine"
                    )
                case 3 => // CODE|<key>|V1,V2,...
                    val key  = parts(1)
                    // Values are trimmed and blanks removed, so "A, ,B," gives {A,B}, and ",,"
                    // gives an empty set, which is rejected just below.
                    val vals = if parts(2).isEmpty then Set.empty[String] else parts(2).split(',').iterator.map(_.trim).filter(_.nonEmpty).toSet
                    if vals.isEmpty then 
                        throw new IllegalArgumentException(
                            s"Invalid CODE line: you must specify at least one valid code value for code-list key '$key' has no allowed values. " +
                            "This usually means an ID-typed element references a code list, but the source spec does not enumerate any allowed values. " +
                            s"Line: $rawLine"
                        )
                    // A repeated key replaces the earlier value set.
                    codeLists(key) = vals
                case _ => // wrong # of fields (not 2 or 3) 
                    throw new IllegalArgumentException(s"Invalid CODE line (expected 3 fields): $rawLine")
            }

        // Parse body
        lines.drop(1).foreach { raw =>
            // splitLine keeps empty fields, so field counts here include any trailing empty slots.
            val parts = splitLine(raw)
            parts.headOption match
                case Some("SEG")  => openSegment(parts, raw)
                case Some("ELM")  => addElement(parseElement(parts, raw), raw)
                case Some("LOOP") => openLoop(LoopKind.Plain, parts, raw)
                case Some("NLOOP")=> openLoop(LoopKind.Nested, parts, raw)
                case Some("END")  =>
                    if parts.length != 1 then throw new IllegalArgumentException(s"Invalid END line: $raw")
                    closeLoop(raw)

                case Some("RULE") =>
                    // RULE|<SEVERITY>|<RULE-ID optional>
                    if parts.length < 2 || parts.length > 3 then throw new IllegalArgumentException(s"Invalid RULE line: $raw")
                    // A new RULE line discards any unfinished RULE/WHEN state that was still
                    // pending.
                    currentRuleSeverity = Some(RuleSeverity.valueOf(parts(1).capitalize))
                    // An empty or missing id is replaced at MUST time by a generated one.
                    currentRuleId = if parts.length == 3 && parts(2).nonEmpty then Some(parts(2)) else None
                    currentRuleWhen = None

                case Some("WHEN") =>
                    if currentRuleSeverity.isEmpty then throw new IllegalArgumentException(s"WHEN without RULE: $raw")
                    // Only parts(1) is read, since predicate text uses commas and parentheses
                    // rather than '|'.
                    currentRuleWhen = Some(parsePredicate(parts(1)))

                case Some("MUST") =>
                    if currentRuleSeverity.isEmpty then throw new IllegalArgumentException(s"MUST without RULE: $raw")
                    val must = parsePredicate(parts(1))
                    val rule = RuleSpec(
                        id = currentRuleId.getOrElse {
                            // A generated id uses the owner and the number of rules it already
                            // holds; for example a third rule on segment N1 with no id becomes
                            // "N1#rule[2]".
                            val owner = currentSegment.map(_.id).orElse(loopStack.lastOption.map(_.id)).getOrElse("<root>")
                            val idx = currentSegment.map(_.rules.size).orElse(loopStack.lastOption.map(_.rules.size)).getOrElse(0)
                            s"$owner#rule[$idx]"
                        },
                        when = currentRuleWhen,
                        must = must,
                        severity = currentRuleSeverity.get
                    )
                    // attach to current segment if active else current loop
                    currentSegment match
                        // The rule goes to the open segment if there is one, otherwise to the
                        // innermost loop; a rule at top level is rejected.
                        case Some(sb) => sb.rules += rule
                        case None =>
                            if loopStack.nonEmpty then loopStack.last.rules += rule
                            else throw new IllegalArgumentException(s"RULE with no active SEG/LOOP")
                    // clear pending
                    currentRuleSeverity = None
                    // Clearing these makes any later WHEN or MUST without a new RULE fail.
                    currentRuleWhen = None
                    currentRuleId = None

                case Some("CTT") =>
                    if parts.length != 2 then throw new IllegalArgumentException(s"Invalid CTT line (expected 2 fields): $raw")
                    // Close any currently open segment before recording CTT
                    closeCurrentSegment()
                    // A second CTT line overwrites the first.
                    cttCountSegmentId = Some(parts(1))

                case Some("CODE") =>
                    closeCurrentSegment()  // close any open segment before a CODE line
                    parseCode(parts, raw)

                case other =>
                    // Unknown keywords, including a second header line, are rejected rather than
                    // skipped.
                    throw new IllegalArgumentException(s"Unknown packed spec line: $raw")
        }

        // The last segment at the end of input is flushed here, since no structural line follows
        // to close it.
        closeCurrentSegment()
        // Every LOOP or NLOOP must have a matching END line.
        if loopStack.nonEmpty then throw new IllegalArgumentException(s"Unclosed LOOP/NLOOP blocks: ${loopStack.length}")
        X12Specification(txSetId, version, rootBody.toVector, codeLists.toMap, cttCountSegmentId)

    // ---- split that handles trailing empty fields (CODE|KEY|VAL,VAL,) ----
    private def splitLine(line: String): Array[String] =
        // The limit -1 keeps trailing empty strings; for example "ELM|01|M|ID|1|2|" splits into
        // seven parts and not six.
        line.split("\\|", -1)

    // ---- Predicate parsing for packed formats ----
    private def parsePredicate(s: String): FieldPredicateSpec =
        // Prefixes are checked in order, and any text that matches none is parsed as Equals;
        // "XOR(" does not start with "OR(", so the two never collide.
        if s.startsWith("AND(") then AndSpec(parseList(s))
        else if s.startsWith("OR(") then OrSpec(parseList(s))
        else if s.startsWith("XOR(") then XorSpec(parseList(s))
        else if s.startsWith("NOT(") then
            // NOT takes the text between its first '(' and its last ')', so a nested predicate
            // survives whole; for example "NOT(EXISTS(03))" gives "EXISTS(03)".
            NotSpec(parsePredicate(stripParens(s)))
        else if s.startsWith("EXISTS(") then
            Exists(parseRef(stripParens(s)))
        else if s.startsWith("IN(") then
            val (ref, values) = parseIn(s)
            InSet(ref, values)
        else
            parseEquals(s)

    private def stripParens(s: String): String =
        // When no ')' is present, j is -1, which is below i + 1, so substring throws
        // StringIndexOutOfBoundsException.
        val i = s.indexOf('(')
        val j = s.lastIndexOf(')')
        s.substring(i + 1, j)

    /**
     * Each top-level item is parsed recursively, so the nesting depth is limited only by the call
     * stack.
     */
    private def parseList(s: String): Vector[FieldPredicateSpec] =
        // Commas inside nested parentheses or quoted values do not split the list.
        co.pelnolix.x12.SpecPack.splitTopLevelCsv(stripParens(s)).map(x => parsePredicate(x))

    private def parseEquals(s: String): Equals =
        // forms: COMPOSITE=code  OR  ELEM=value (elem=value => SimpleField)
        val Array(lhs, rhs) = s.split("=", 2)
        // The split stops at the first '=', so the value may itself contain '='; for example
        // 03="A=B" gives the value A=B. Text with no '=' fails the Array pattern with a
        // MatchError.
        Equals(parseRef(lhs), rhs.stripPrefix("\"").stripSuffix("\""))

    private def parseIn(s: String): (co.pelnolix.x12.model.X12FieldRef, Set[String]) =
        val body = stripParens(s)
        // Splitting on every comma means neither the reference nor any value can contain a comma,
        // and the values are neither trimmed nor unquoted.
        val parts = body.split(',').toVector
        val ref = parseRef(parts.head)
        // Repeated values collapse into one; for example IN(01,A,B,A) gives the reference 01 and
        // {A,B}.
        val values = parts.tail.toSet
        (ref, values)

    private def parseRef(s: String): co.pelnolix.x12.model.X12FieldRef =
        // A dot marks a composite reference; "03.2" gives element 03 and component 2, with the
        // first field left empty.
        if s.contains('.') then
            val Array(elem, comp) = s.split("\\.", 2)
            co.pelnolix.x12.model.CompositeField("", elem, comp)
        else
            co.pelnolix.x12.model.SimpleField("", s)
