/*
 * Aggregates acknowledgement results as an envelope state plus per-group and per-transaction
 * summaries. The findings method flattens findings from every level. The report method renders one
 * Pass/Warn/Fail line each for the envelope, each GS group and each ST transaction. The merge
 * method combines two summaries by pairing groups on functional ID and control number.
 */
package co.pelnolix.x12
package model

final case class AckSummary(
    canAcknowledge: Boolean,
    fatalError: Option[String],
    functionalGroups: Vector[GsAckSummary],
    envelopeFindings: Vector[ParseFinding] = Vector.empty
):
  /**
   * The envelope findings come first, then each group's own findings followed by the findings of
   * that group's transactions.
   */
  def findings: Vector[ParseFinding] =
    envelopeFindings ++ functionalGroups.flatMap { gs =>
      gs.findings ++ gs.transactions.flatMap(_.findings)
    }

  def report(): String =
    def renderState(fail: Boolean, warn: Boolean): String =
      if fail then "Fail" else if warn then "Warn" else "Pass"

    def details(fs: Vector[ParseFinding]): String =
      // Shows at most three distinct messages: findings A, A, B, C, D render as " (A; B; C)", and
      // no findings add nothing.
      if fs.isEmpty then ""
      else fs.map(_.message).distinct.take(3).mkString(" (", "; ", ")")

    val lines = Vector.newBuilder[String]

    val envelopeFail =
      // The envelope fails when it cannot be acknowledged or when any envelope finding is an
      // Error; any other finding only makes it warn.
      !canAcknowledge || envelopeFindings.exists(_.severity == ParseFindingSeverity.Error)
    val envelopeWarn = !envelopeFail && envelopeFindings.nonEmpty
    lines += s"Envelope: ${renderState(envelopeFail, envelopeWarn)}${details(envelopeFindings)}"

    functionalGroups.foreach { gs =>
      val gsFail = gs.status == AckStatus.Rejected
      // A group that is not Rejected still warns when it is AcceptedWithErrors or carries any
      // findings.
      val gsWarn = !gsFail && (gs.status == AckStatus.AcceptedWithErrors || gs.findings.nonEmpty)
      lines += s"GS ${gs.groupControlNumber}: ${renderState(gsFail, gsWarn)}${details(gs.findings)}"

      gs.transactions.foreach { st =>
        val stFail = !st.accepted
        val stWarn = !stFail && st.findings.nonEmpty
        lines += s"  ST ${st.controlNumber}: ${renderState(stFail, stWarn)}${details(st.findings)}"
      }
    }

    lines.result().mkString("\n")

  def merge(other: AckSummary): AckSummary =
    AckSummary(
      canAcknowledge = canAcknowledge && other.canAcknowledge,
      fatalError = fatalError.orElse(other.fatalError),
      functionalGroups = functionalGroups.map { gs =>
        // Only groups from this summary survive: groups found only in other are dropped, and
        // unmatched groups pass through unchanged.
        other.functionalGroups.find(o => o.functionalId == gs.functionalId && o.groupControlNumber == gs.groupControlNumber)
          .map(gs.merge)
          .getOrElse(gs)
      },
      envelopeFindings = envelopeFindings ++ other.envelopeFindings
    )
