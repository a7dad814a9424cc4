/*
 * Turns navigation events into acknowledgement data: each validator pattern-matches the event
 * kinds it handles, appends a diagnostic and an error to a copied summary, and returns the summary
 * unchanged for any other event. Structural events add transaction-level errors, while element
 * events add element-level errors that carry the segment's document index.
 */
package co.pelnolix.x12
package validator

import co.pelnolix.x12.model._
import co.pelnolix.x12.model.spec.RuleSeverity
import validator.model._

trait NavEventValidator:
  def onEvent(e: NavEvent, acc: StAckSummary): StAckSummary

object StructuralValidator extends NavEventValidator:

  override def onEvent(e: NavEvent, acc: StAckSummary): StAckSummary = e match

    // Matches only when a position is present; a MissingSpec without one falls through to the
    // catch-all and records nothing.
    case MissingSpec(path, spec, Some(pos)) =>
      acc.copy(
        diagnostics = acc.diagnostics :+ MissingSegmentDiagnostic(path, spec.id, pos),
        transactionErrors = acc.transactionErrors :+ TransactionSyntaxError.StructuralError
      )

    // The diagnostic takes actual before max, the reverse of the event's field order.
    case MaxOccursExceeded(path, segmentId, max, actual, _, _) =>
      acc.copy(
        diagnostics = acc.diagnostics :+ SegmentRepeatExceeded(path, segmentId, actual, max),
        transactionErrors = acc.transactionErrors :+ TransactionSyntaxError.StructuralError
      )

    case SegmentRuleViolated(path, segmentId, rule, _, _, _) =>
      val diag = RuleViolationDiagnostic(path, segmentId, rule.id, rule.severity)
      // Only ERROR rules reject the transaction; WARNING rules are recorded as diagnostics alone
      val txErrors = rule.severity match
        case RuleSeverity.ERROR   => acc.transactionErrors :+ TransactionSyntaxError.StructuralError
        case RuleSeverity.WARNING => acc.transactionErrors
      acc.copy(
        diagnostics = acc.diagnostics :+ diag,
        transactionErrors = txErrors
      )

    case UnexpectedNode(path, node, _) =>
      acc.copy(
        diagnostics = acc.diagnostics :+ UnexpectedSegmentDiagnostic(path, node.id),
        transactionErrors = acc.transactionErrors :+ TransactionSyntaxError.StructuralError
      )

    // Element events reach this case, so this validator ignores the kinds ElementValidator
    // handles.
    case _ => acc

object ElementValidator extends NavEventValidator:

  override def onEvent(e: NavEvent, acc: StAckSummary): StAckSummary = e match

    // The reference pads the index to two digits: segment N1 at element 3 gives N103, and element
    // 12 gives N112.
    case ElementMissing(path, segId, elemIdx, _, docIdx) =>
      acc.copy(
        diagnostics = acc.diagnostics :+ MissingElementDiagnostic(path, segId, elemIdx),
        elementErrors = acc.elementErrors :+ ElementAckError(
          segmentId = segId,
          segmentIndex = docIdx,
          elementIndex = Some(elemIdx),
          error = ElementSyntaxError.MandatoryElementMissing,
          // Element reference: segment id followed by two-digit element position
          missingElement = Some(f"$segId%s${elemIdx}%02d")
        )
      )

    // Passes the event's own error code through and leaves missingElement unset, unlike the
    // missing-element case.
    case ElementInvalid(path, segId, elemIdx, err, _, docIdx) =>
      acc.copy(
        diagnostics = acc.diagnostics :+ InvalidElementDiagnostic(path, segId, elemIdx, err),
        elementErrors = acc.elementErrors :+ ElementAckError(
          segmentId = segId,
          segmentIndex = docIdx,
          elementIndex = Some(elemIdx),
          error = err
        )
      )

    case _ => acc
