/*
 * Enumerates transaction-level syntax error kinds with string codes "2" to "6". fromCode scans
 * them linearly, so "1" or "7" gives None.
 */
package co.pelnolix.x12
package model

enum TransactionSyntaxError(val code: String):
  case ControlNumberMismatch    extends TransactionSyntaxError("2")
  case UnsupportedTransactionSet extends TransactionSyntaxError("3")
  case SegmentCountMismatch     extends TransactionSyntaxError("4")
  case StructuralError          extends TransactionSyntaxError("5")
  case TransactionRejected      extends TransactionSyntaxError("6")

object TransactionSyntaxError:
  def fromCode(code: String): Option[TransactionSyntaxError] =
    TransactionSyntaxError.values.find(_.code == code)
