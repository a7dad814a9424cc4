package co.pelnolix.x12
package model

/**
 * Each X12 Transaction within any Interchange is handled in the Intermediate Representation as a Poly-tree
 * of x12.model.LogicalNodes. This Interchanges-Transactions-Logical Nodes tree is a
 * document model called IRDoc.
 */

/**
 * Transaction (ST-SE)
 */
sealed trait _Transaction {
  def transactionSetId: String
  def controlNumber: String
  /**
   * Transactions are ready by default; FailedTransaction overrides this to false.
   */
  def ready: Boolean         = true
  def semanticError: Option[ValidationError]
}

final case class NormalTransaction(
    transactionSetId: String, // ST01
    controlNumber: String, // ST02
    segments: LogicalNode, // start of logical segment tree
    semanticError: Option[ValidationError]
) extends _Transaction

final case class FailedTransaction(
    transactionSetId: String,
    controlNumber: String,
    reason: String
) extends _Transaction {
  /**
   * A failed transaction is never ready and reports no semantic error; its cause is carried in
   * reason instead.
   */
  override def ready: Boolean               = false
  override def semanticError: Option[ValidationError] = None
}

/**
 * Interchange (ISA-IEA)
 */
sealed trait _Interchange {
  val controlNumber: String // ISA13
  val usageIndicator: UsageIndicator // ISA15
  val validationErrors: Vector[ValidationError]
}
