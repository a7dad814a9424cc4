/*
 * Summarises one transaction set's acknowledgement outcome with its errors, findings and
 * diagnostics. The merge method concatenates each list from two views of the same set.
 */
package co.pelnolix.x12
package model

final case class StAckSummary(
    transactionSetId: String,
    controlNumber: String,
    elementErrors: Vector[ElementAckError],
    transactionErrors: Vector[TransactionSyntaxError],
    gsRejected: Boolean,
    findings: Vector[ParseFinding] = Vector.empty,
    diagnostics: Vector[ValidationDiagnostic] = Vector.empty
):
  /**
   * This is derived from the fields at construction, so the copy in merge recomputes it; findings
   * and diagnostics never affect acceptance.
   */
  val accepted: Boolean = transactionErrors.isEmpty && elementErrors.isEmpty && !gsRejected

  def merge(other: StAckSummary): StAckSummary = {
    val mergedElementErrors = elementErrors ++ other.elementErrors
    val mergedTransactionErrors = transactionErrors ++ other.transactionErrors
    val mergedFindings = findings ++ other.findings
    val mergedDiagnostics = diagnostics ++ other.diagnostics
    // If either side's group was rejected, the merged transaction stays marked as rejected.
    val mergedGsRejected = gsRejected || other.gsRejected
    copy(
      elementErrors = mergedElementErrors,
      transactionErrors = mergedTransactionErrors,
      findings = mergedFindings,
      diagnostics = mergedDiagnostics,
      gsRejected = mergedGsRejected
    )
  }
