/*
 * Converts a predicate specification tree into the runtime predicate tree, node for node.
 */
package co.pelnolix.x12
package validator

import co.pelnolix.x12.model.spec.*

object FieldPredicateCompiler:
  def compile(spec:FieldPredicateSpec):FieldPredicate = spec match
    case Equals(ref,value) => FieldEquals(ref,value)
    case Exists(ref) => FieldExists(ref)
    case InSet(ref,values) => FieldInSet(ref,values)
    // Composite specs compile each child recursively, keeping child order and nesting depth
    // unchanged.
    case AndSpec(parts) => And(parts.map(compile(_)))
    case OrSpec(parts) => Or(parts.map(compile(_)))
    case XorSpec(parts) => Xor(parts.map(compile(_)))
    case NotSpec(p) => Not(compile(p))
