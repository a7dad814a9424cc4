package co.pelnolix.x12
package model
package spec

/**
 * A segment can hold several fields with the same id; each predicate matches if any one of them
 * passes.
 */
sealed trait   FieldPredicate { def matches(seg: SegmentNode): Boolean }
final case class FieldEquals(ref: X12FieldRef, value: String) extends FieldPredicate:
  override def matches(seg: SegmentNode): Boolean = ref match
    case SimpleField(_,elem)      => seg.fields.exists(f => f.id == elem && f.value == value)
    // The composite's third parameter is ignored here, so the whole field value is compared.
    case CompositeField(_,elem,_) => seg.fields.exists(f => f.id == elem && f.value == value)

final case class FieldExists(ref: X12FieldRef) extends FieldPredicate:
  override def matches(seg: SegmentNode): Boolean = ref match
    case SimpleField(_,elem)      => seg.fields.exists(f => f.id == elem && !f.isEmpty )
    case CompositeField(_,elem,_) => seg.fields.exists(f => f.id == elem && !f.isEmpty )

final case class FieldInSet(ref: X12FieldRef, values: Set[String]) extends FieldPredicate:
  override def matches(seg: SegmentNode): Boolean = ref match
    case SimpleField(_,elem)      => seg.fields.exists(f => f.id == elem && values.contains(f.value) )
    case CompositeField(_,elem,_) => seg.fields.exists(f => f.id == elem && values.contains(f.value) )

/**
 * An empty vector always matches, since forall on nothing is true.
 */
final case class And(predicates: Vector[FieldPredicate]) extends FieldPredicate:
  override def matches(seg: SegmentNode): Boolean = predicates.forall(_.matches(seg))

/**
 * An empty vector never matches.
 */
final case class Or(predicates: Vector[FieldPredicate]) extends FieldPredicate:
  override def matches(seg: SegmentNode): Boolean = predicates.exists(_.matches(seg))

// Matches when exactly one of the predicates matches
final case class Xor(predicates: Vector[FieldPredicate]) extends FieldPredicate:
  /**
   * Every predicate is evaluated, and an empty vector never matches.
   */
  override def matches(seg: SegmentNode): Boolean = predicates.count(_.matches(seg)) == 1

final case class Not(predicate: FieldPredicate) extends FieldPredicate:
  override def matches(seg: SegmentNode): Boolean = ! predicate.matches(seg)
