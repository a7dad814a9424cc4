package co.pelnolix.x12
package model
package spec

/** Compiler to take RuleSpec and convert it into a CompiledRule (for execution) */
object RuleCompiler:
  /**
   * An absent when stays None, and the original spec is kept as source.
   */
  def compile( rule: RuleSpec ): CompiledRule =
    CompiledRule(
        rule.id,
        rule,
        rule.when.map( FieldPredicateCompiler.compile(_) ),
        FieldPredicateCompiler.compile( rule.must ),
        rule.severity
    )
