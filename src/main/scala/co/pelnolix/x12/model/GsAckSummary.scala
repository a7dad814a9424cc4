/*
 * Summarises one functional group through its counts, status, group and segment errors,
 * transaction summaries and findings. The merge method combines two views of the same group and
 * keeps the more pessimistic counts and status. It concatenates the error and finding lists, and
 * it merges transactions that match on set ID and control number.
 */
package co.pelnolix.x12
package model

final case class GsAckSummary(
    functionalId: String,
    groupControlNumber: String,
    receivedCount: Int,
    acceptedCount: Int,
    rejectedCount: Int,
    status: AckStatus,
    groupErrors: Vector[TransactionSyntaxError],
    segmentErrors: Vector[AckError],
    transactions: Vector[StAckSummary],
    findings: Vector[ParseFinding] = Vector.empty
):
  def merge(other: GsAckSummary): GsAckSummary = {
    // Each count takes the worse side, so received 5/4, accepted 3/2 and rejected 2/1 merge to 5,
    // 2 and 2.
    val maxReceived = math.max(receivedCount, other.receivedCount)
    val minAccepted = math.min(acceptedCount, other.acceptedCount)
    val maxRejected = math.max(rejectedCount, other.rejectedCount)
    // Rejected outranks AcceptedWithErrors, which outranks Accepted.
    val mergedStatus = (status, other.status) match
      case (AckStatus.Rejected, _) | (_, AckStatus.Rejected) => AckStatus.Rejected
      case (AckStatus.AcceptedWithErrors, _) | (_, AckStatus.AcceptedWithErrors) =>
        AckStatus.AcceptedWithErrors
      case _ => AckStatus.Accepted
    this.copy(
      receivedCount = maxReceived,
      acceptedCount = minAccepted,
      rejectedCount = maxRejected,
      status = mergedStatus,
      groupErrors = groupErrors ++ other.groupErrors,
      segmentErrors = segmentErrors ++ other.segmentErrors,
      transactions = mergeTransactions(transactions, other.transactions),
      findings = findings ++ other.findings
    )
  }

  private def mergeTransactions(left: Vector[StAckSummary], right: Vector[StAckSummary]): Vector[StAckSummary] = {
    // Keeps left's order and members, and transactions present only in right are dropped.
    left.map { st =>
      right.find(o => o.transactionSetId == st.transactionSetId && o.controlNumber == st.controlNumber)
        .map(st.merge)
        .getOrElse(st)
    }
  }
