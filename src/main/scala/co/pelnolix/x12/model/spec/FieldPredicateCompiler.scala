package co.pelnolix.x12
package model
package spec

/** Compiler to take the serializable, spec-oriented, FieldPredicate (spec) and convert it into
  * an executable Predicate.
  */
object FieldPredicateCompiler:
  def compile( spec: FieldPredicateSpec ): FieldPredicate = 
    // Any spec type without a case here throws a MatchError at runtime.
    spec match 
      case Equals(ref, s) => FieldEquals(ref, s)
      case Exists(ref) => FieldExists(ref)
      case InSet(ref, set) => FieldInSet(ref, set)
      // Child specs compile recursively, keeping their order.
      case AndSpec(ps)  => And( ps.map(compile(_)) )
      case OrSpec(ps)   => Or(  ps.map(compile(_)) )
      case XorSpec(ps)  => Xor( ps.map(compile(_)) )
      case NotSpec(p)   => Not( compile(p) )
