/*
 * Decides whether a parsed segment satisfies a condition on its fields. Leaf predicates look for
 * any field whose id equals the reference's element, comparing either the whole value or one
 * component of it. And, Or, Xor and Not combine predicates into trees evaluated against the same
 * segment.
 */
package co.pelnolix.x12
package model
package spec

sealed trait   FieldPredicate { def matches(seg: SegmentNode): Boolean }
/**
 * The 1-based component a composite reference names, as the tokenizer's default sub-element
 * separator splits it; an absent component reads as empty.
 */
private def component(f: Field, comp: String): String =
  // Quoting makes split treat the separator literally, even if it is a regex metacharacter.
  val sep = java.util.regex.Pattern.quote(parser.X12Tokenizer.Delimiters.default.subElementSep.toString)
  // The limit -1 keeps trailing empty components; a non-numeric, zero or too-large index yields
  // "", e.g. index "3" on a two-component value.
  comp.toIntOption.flatMap(i => f.value.split(sep, -1).lift(i - 1)).getOrElse("")

final case class FieldEquals(ref: X12FieldRef, value: String) extends FieldPredicate:
  override def matches(seg: SegmentNode): Boolean = ref match
    case SimpleField(_,elem)      => seg.fields.exists(f => f.id == elem && f.value == value)
    // Because absent components read as "", an empty expected value matches fields lacking that
    // component.
    case CompositeField(_,elem,c) => seg.fields.exists(f => f.id == elem && component(f, c) == value)

final case class FieldExists(ref: X12FieldRef) extends FieldPredicate:
  override def matches(seg: SegmentNode): Boolean = ref match
    case SimpleField(_,elem)      => seg.fields.exists(f => f.id == elem && !f.isEmpty )
    case CompositeField(_,elem,c) => seg.fields.exists(f => f.id == elem && component(f, c).nonEmpty )

final case class FieldInSet(ref: X12FieldRef, values: Set[String]) extends FieldPredicate:
  override def matches(seg: SegmentNode): Boolean = ref match
    case SimpleField(_,elem)      => seg.fields.exists(f => f.id == elem && values.contains(f.value) )
    case CompositeField(_,elem,c) => seg.fields.exists(f => f.id == elem && values.contains(component(f, c)) )

final case class And(predicates: Vector[FieldPredicate]) extends FieldPredicate:
  /**
   * An empty vector matches every segment.
   */
  override def matches(seg: SegmentNode): Boolean = predicates.forall(_.matches(seg))

final case class Or(predicates: Vector[FieldPredicate]) extends FieldPredicate:
  /**
   * An empty vector matches nothing.
   */
  override def matches(seg: SegmentNode): Boolean = predicates.exists(_.matches(seg))

// Matches when exactly one of the predicates matches
final case class Xor(predicates: Vector[FieldPredicate]) extends FieldPredicate:
  /**
   * Every predicate is evaluated, with no short-circuit.
   */
  override def matches(seg: SegmentNode): Boolean = predicates.count(_.matches(seg)) == 1

final case class Not(predicate: FieldPredicate) extends FieldPredicate:
  override def matches(seg: SegmentNode): Boolean = ! predicate.matches(seg)
