package co.pelnolix.x12
package model
package spec

/** Compiled rule holds its source RuleSpec together with the executable predicates compiled
  * from the spec's when and must clauses.
  */ 
final case class CompiledRule(
    id: String,
    source: RuleSpec, 

    when: Option[FieldPredicate],
    must: FieldPredicate,
    severity: RuleSeverity
)
