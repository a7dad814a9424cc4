package co.pelnolix.x12
package model
package spec

/* 

Compilation types for Semantic Rules

A rule contains:
    - id (for identification)
    - when clause (to set the context)
    - must clause (that will be true if the rule is not broken)
    - severity (how serious a breach of the rule is)

*/

/** Source for creating a `CompiledRule` object.  This is the serializable form of the Rule.
  */ 
final case class RuleSpec(
    id: String,
    when: Option[FieldPredicateSpec],
    must: FieldPredicateSpec,
    severity: RuleSeverity
)
