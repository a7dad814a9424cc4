package co.pelnolix.x12

import model.*

/**
 * Extension methods for the `IRDoc` type.
 *
 * This provides the `toWellFormed` method for converting an IRDoc into
 * a `WellFormedDoc`, which is proof that no errors or exclusions exist
 * in the interchange.
 */
extension (doc: IRDoc)

  /**
   * Convert an `IRDoc` entity into a well-formed `WellFormedDoc`.
   * @return Some(WellFormedDoc) if only valid elements exist in the interchange; None otherwise.
   */
  def toWellFormed(): Option[WellFormedDoc] = doc match
    // Only a ValidIRDoc whose ack can acknowledge is converted; every other doc falls through to
    // None below.
    case ValidIRDoc(interchange, ack) if ack.canAcknowledge =>
      // One failing group makes the whole result None and skips the groups after it; an empty
      // group list gives Some with no groups.
      val wfGroups = interchange.groups.foldLeft(Option(Vector.empty[WFFunctionalGroup])) {
        case (None, _) => None
        case (Some(groups), group) => doc.toWFFunctionalGroup(group).map( groups :+ _ )
      }
      wfGroups.map( wfg =>
        WellFormedDoc(
          WFInterchange(
            interchange.sender,
            interchange.receiver,
            interchange.controlNumber,
            groups = wfg,
            interchange.usageIndicator,
            interchange.validationErrors,
            interchange.version
        ))
      )
    case _ => None

  // ------------ private methods -------------

  // Convert FunctionalGroup to well-formed group; if invalid member found, None
  private[x12] def toWFFunctionalGroup(group: FunctionalGroup): Option[WFFunctionalGroup] = 
    group match
      case _: InvalidGroup => None
      case ValidGroup(fid, sender, receiver, version, ctrl, txs) =>
        val (acks, business) = txs.partition(_.isInstanceOf[Ack997Transaction])
        // A group mixing acknowledgments and business transactions is not well-formed
        if acks.nonEmpty && business.nonEmpty then
          None
        else if acks.nonEmpty then
          // The ack group keeps only the control number; the id, sender, receiver and version are
          // dropped.
          Some( WFAckGroup(ctrl, acks.collect { case a: Ack997Transaction => a }) )
        else
          // A group with no transactions lands here and becomes an empty business group.
          toWFBusinessGroup(fid, sender, receiver, version, ctrl, business)

  // Convert to well-formed business group; if invalid member found, None
  private[x12] def toWFBusinessGroup(fid: String, sender: String, receiver: String, version: X12Version, ctrl: String, txs: Vector[Transaction]): Option[WFFunctionalGroup] =
    val wfTxs = txs.foldLeft(Option(Vector.empty[WFTransaction])) {
      case (None, _) => None
      case (Some(txs), tx) => doc.toWFTransaction(tx).map( txs :+ _ )
    }
    wfTxs.map( wft =>
      WFBusinessGroup(fid, sender, receiver, version, ctrl, transactions = wft)
    )

  // Convert Transaction to WFTransaction; only ValidTransaction items convert; all others are None by definition
  private[x12] def toWFTransaction(tx: Transaction): Option[WFTransaction] = 
    tx match
      case _: InvalidTransaction => None
      // Acks are carried only inside WFAckGroup, never as a WFTransaction.
      case _: Ack997Transaction => None
      case vtx: ValidTransaction =>
        Some( WFTransaction(vtx.transactionSetId, vtx.controlNumber, vtx.segments) )
