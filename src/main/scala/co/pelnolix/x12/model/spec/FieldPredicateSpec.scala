/*
 * Field conditions as an immutable tree: Equals, Exists and InSet each test one X12FieldRef, and
 * the combinators nest other specs to any depth.
 */
package co.pelnolix.x12
package model
package spec

/**
 * Sealed, so every case is declared here and matches over specs can be checked for exhaustiveness.
 */
sealed trait FieldPredicateSpec

final case class Equals( ref:X12FieldRef, value:String )      extends FieldPredicateSpec
final case class Exists( ref:X12FieldRef )                    extends FieldPredicateSpec
final case class InSet( ref:X12FieldRef, values:Set[String] ) extends FieldPredicateSpec

final case class AndSpec( predicates:Vector[FieldPredicateSpec] ) extends FieldPredicateSpec
final case class OrSpec( predicates:Vector[FieldPredicateSpec] )  extends FieldPredicateSpec
final case class XorSpec( predicates:Vector[FieldPredicateSpec] ) extends FieldPredicateSpec
final case class NotSpec( predicate:FieldPredicateSpec )          extends FieldPredicateSpec
