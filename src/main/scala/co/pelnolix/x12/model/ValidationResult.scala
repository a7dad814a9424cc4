package co.pelnolix.x12.model

/** Validation results specific to a single transaction within an envelope. */
final case class TransactionValidationResult(
    transactionSetId: String,
    controlNumber: String,
    passed: Boolean,
    diagnostics: Vector[ValidationDiagnostic]
)

/** Parsed transaction paired with its validation result. */
final case class ParsedTransactionValidationResult(
    transaction: Option[X12Transaction],
    validation: TransactionValidationResult
)

/** Aggregate validation result spanning every transaction in the payload. */
final case class ValidationResult(transactions: Vector[TransactionValidationResult]) {
  /**
   * This is true when there are no transactions, because forall on an empty Vector is true.
   */
  def passed: Boolean = transactions.forall(_.passed)
  /**
   * Diagnostics keep transaction order, then each transaction's own order.
   */
  def diagnostics: Vector[ValidationDiagnostic] = transactions.flatMap(_.diagnostics)
}
