/*
 * Runs X12Parser.parseIRDoc on small interchanges built by the companion object. Each test checks
 * what kind of document comes back, the AckSummary it carries, and how Render997 turns that
 * summary into 997 text. Clean input yields a ValidIRDoc of ValidGroups, and a bad element value
 * rejects only its transaction. A GE control-number mismatch rejects its group. A missing IEA or a
 * broken ISA makes the whole interchange undetermined, and then it cannot be acknowledged. The
 * remaining tests read 997 groups back as Ack997Transaction, check when toWellFormed gives None,
 * and check how AckPolicy splits the rendered output.
 */
package co.pelnolix.x12

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import model.*
import render.{AckPolicy, Render997}

class IRDocTest:
  import IRDocTest.*

  @Test def cleanInterchangeBecomesAnAcceptedDocument(): Unit =
    val doc = X12Parser.parseIRDoc(interchange(remittance, purchaseOrder))
    val ic  = doc.asInstanceOf[ValidIRDoc].interchange
    // The sender id is trimmed because the ISA pads ids with spaces to fifteen characters.
    assertEquals(("SENDERID", "000000101", "00401"), (ic.sender.id.trim, ic.controlNumber, ic.version))
    // The unchecked pattern throws MatchError unless there are exactly two groups and both are
    // ValidGroup.
    val Vector(g820: ValidGroup, g850: ValidGroup) = ic.groups: @unchecked
    val tx820 = g820.transactions.head.asInstanceOf[ValidTransaction]
    assertEquals(Vector("BPR", "TRN", "N1", "N1", "ENT"), tx820.segments.children.map(_.id))
    // The first N1 comes back as a LogicalNode, so it opens a loop instead of staying a plain
    // segment.
    assertTrue(tx820.segments.children(2).isInstanceOf[LogicalNode])
    val po1s = g850.transactions.head.asInstanceOf[ValidTransaction].segments.children.filter(_.id == "PO1")
    assertEquals(2, po1s.size)
    // report lists the envelope, then each group by control number, with its transactions indented
    // two spaces.
    assertEquals("Envelope: Pass\nGS 7: Pass\n  ST 0001: Pass\nGS 8: Pass\n  ST 0002: Pass", doc.ack.report())
    // With the default policy both groups go into one rendered 997, so the destructuring expects
    // exactly one string.
    val Vector(ack) = Render997.render(ackEnvelope, doc.ack): @unchecked
    // Each source group gets its own AK1 to AK9 run inside that single 997.
    assertTrue(ack.contains("AK1*HP*7~AK2*820*0001~AK5*A~AK9*A*1*1*0~AK1*PO*8~AK2*850*0002~AK5*A~AK9*A*1*1*0~"), ack)
    assertTrue(doc.pretty().contains("STRUCT PO1"))
    assertTrue(doc.toWellFormed().get.pretty(0).contains("WF ST 850 (0002)"))

  @Test def badElementValueIsAcknowledgedWithAk4AndRejection(): Unit =
    // TRN01 of 9 is not an allowed code, so only the 820 transaction gets the value error.
    val doc = X12Parser.parseIRDoc(interchange(remittance.replace("TRN*1*", "TRN*9*"), purchaseOrder))
    val st  = doc.ack.functionalGroups.head.transactions.head
    assertEquals(Vector(ElementSyntaxError.InvalidCodeValue), st.elementErrors.map(_.error))
    assertFalse(st.accepted)
    val ack = Render997.render(ackEnvelope, doc.ack).head
    // The error appears as an AK3/AK4 pair with AK4 code 7, the transaction as AK5*E and its
    // group's AK9 as R; the 850 group is still reported after it.
    assertTrue(ack.contains("AK2*820*0001~AK3*TRN*1**8~AK4*1**7~AK5*E~AK9*R*1*0*1~AK1*PO*8"), ack)
    // The first diagnostic's message also appears in the pretty-printed document.
    assertTrue(doc.pretty().contains(st.diagnostics.head.message))
    assertTrue(doc.ack.report().contains("GS 7: Fail\n  ST 0001: Fail\nGS 8: Pass"))

  @Test def envelopeFaultsRejectTheGroupOrTheInterchange(): Unit =
    // GE02 of 9 no longer matches the second group's GS06 of 8; that group turns invalid while the
    // interchange stays valid.
    val mismatch = X12Parser.parseIRDoc(interchange(remittance, purchaseOrder).replace("GE*1*8~", "GE*1*9~"))
    assertTrue(mismatch.asInstanceOf[ValidIRDoc].interchange.groups(1).isInstanceOf[InvalidGroup])
    val gs8 = mismatch.ack.functionalGroups(1)
    // The group is rejected, and its errors hold exactly one ControlNumberMismatch.
    assertEquals((AckStatus.Rejected, 1), (gs8.status, gs8.groupErrors.count(_ == TransactionSyntaxError.ControlNumberMismatch)))
    assertTrue(Render997.render(ackEnvelope, mismatch.ack).head.contains("AK1*PO*8~AK2*850*0002~AK5*R~AK9*R*1*0*1~"))
    // One invalid group is enough for toWellFormed to give None.
    assertEquals(None, mismatch.toWellFormed())
    // A GS time with hundredths of a second is valid; an ST or SE that can't be read still closes
    // its transaction, which the group counts as received and rejects.
    val hundredths = X12Parser.parseIRDoc(interchange(remittance.replace("*1030*7*", "*10300099*7*")))
    assertTrue(hundredths.asInstanceOf[ValidIRDoc].interchange.groups.head.isInstanceOf[ValidGroup])
    // One case drops the ST control number and the other makes SE01 non-numeric; either way the
    // group counts one transaction received and one rejected.
    for bad <- Seq("ST*820*0001~" -> "ST*820~", "SE*8*0001~" -> "SE*X*0001~") do
      val gs7 = X12Parser.parseIRDoc(interchange(remittance.replace(bad._1, bad._2))).ack.functionalGroups.head
      assertEquals((AckStatus.Rejected, 1, 1), (gs7.status, gs7.receivedCount, gs7.rejectedCount), bad._2)

    // Dropping IEA, or the separator after ISA01, which leaves 16 ISA fields, both give an
    // UndeterminedInterchange.
    val noIea = X12Parser.parseIRDoc(interchange(remittance).replace("IEA*1*000000101~", ""))
    val brokenIsa = X12Parser.parseIRDoc(interchange(remittance).replace("ISA*00*", "ISA*00"))
    for (doc, msg) <- Seq(noIea -> "Missing IEA segment", brokenIsa -> "ISA segment must have 17 fields, got 16") do
      val und = doc.asInstanceOf[UndeterminedInterchange]
      assertEquals(msg, und.validationErrors.head.msg)
      // An undetermined interchange cannot be acknowledged: report starts with the failure
      // message, and Render997 throws IllegalArgumentException.
      assertFalse(und.ack.canAcknowledge)
      assertTrue(doc.ack.report().startsWith(s"Envelope: Fail ($msg)"))
      assertThrows(classOf[IllegalArgumentException], () => Render997.render(ackEnvelope, doc.ack))
      assertEquals(None, doc.toWellFormed())

  @Test def acknowledgementsComeBackAsAck997Transactions(): Unit =
    // An empty extra string gives a group holding only the 997, with GE01 of 1.
    val doc = X12Parser.parseIRDoc(interchange(ackGroup("")))
    val tx  = doc.asInstanceOf[ValidIRDoc].interchange.groups.head.asInstanceOf[ValidGroup].transactions.head
    val accepted = tx.asInstanceOf[Ack997Transaction].ack.groups.head.transactionAcks.head
    assertEquals((AckStatus.Accepted, Vector()), (accepted.disposition, accepted.transactionErrors))
    // Replacing AK5*A with AK3, AK4 and a rejecting AK5 adds two segments, so SE01 changes from 6
    // to 8.
    val withErrors = X12Parser.parseIRDoc(interchange(ackGroup("").replace("AK5*A~", "AK3*BEG*2**8~AK4*3**7~AK5*R*5~").replace("SE*6", "SE*8")))
    val rejected = withErrors.asInstanceOf[ValidIRDoc].interchange.groups.head.asInstanceOf[ValidGroup].transactions.head
      .asInstanceOf[Ack997Transaction].ack.groups.head.transactionAcks.head
    // AK5*R*5 becomes the transaction error code 5; AK3 and AK4 become one element error for BEG,
    // segment position 2, element 3, code 7.
    assertEquals((Vector("5"), Vector(ElementAckError997("BEG", 2, 3, None, "7", None))), (rejected.transactionErrors, rejected.elementErrors))
    val Some(wf) = doc.toWellFormed(): @unchecked
    assertTrue(wf.interchange.groups.head.isInstanceOf[WFAckGroup])
    // An acknowledgement beside a business transaction, or a transaction without SE, is not well formed.
    assertEquals(None, X12Parser.parseIRDoc(interchange(ackGroup("ST*820*0003~BPR*C*1*C*ACH~SE*3*0003~"))).toWellFormed())
    // Without SE the transaction is kept but marked invalid, which also makes toWellFormed give
    // None.
    val noSe = X12Parser.parseIRDoc(interchange(remittance.replace("SE*8*0001~", "")))
    assertTrue(noSe.asInstanceOf[ValidIRDoc].interchange.groups.head.asInstanceOf[ValidGroup].transactions.head.isInstanceOf[InvalidTransaction])
    assertEquals(None, noSe.toWellFormed())

  @Test def render997SplitsByPolicy(): Unit =
    val ack = X12Parser.parseIRDoc(interchange(remittance, purchaseOrder)).ack
    val perGroup = Render997.render(ackEnvelope, ack, AckPolicy.PerFunctionalGroup)
    // The nine characters from offset 90 hold the ISA control number, so each group's own 997 gets
    // the next number, starting from the envelope's 5.
    assertEquals(Vector("000000005", "000000006"), perGroup.map(_.substring(90, 99)))
    assertTrue(perGroup(1).contains("AK1*PO*8~") && !perGroup(1).contains("AK1*HP"))
    // Moving both transactions into one group shows the difference: PerTransaction gives one 997
    // each, FullDocument one in total.
    val twoInOne = ack.copy(functionalGroups = Vector(ack.functionalGroups.head.copy(transactions = ack.functionalGroups.flatMap(_.transactions))))
    assertEquals(2, Render997.render(ackEnvelope, twoInOne, AckPolicy.PerTransaction).size)
    assertEquals(1, Render997.render(ackEnvelope, twoInOne, AckPolicy.FullDocument).size)

object IRDocTest:
  /**
   * Sender and receiver are padded to fifteen characters so the ISA keeps its fixed width; its
   * control number matches the IEA written by interchange.
   */
  val isa = "ISA*00*          *00*          *ZZ*SENDERID       *ZZ*RECEIVERID     *240115*1030*U*00401*000000101*0*T*:~"
  /**
   * SE01 of 8 counts ST through SE; the tests edit this text by exact substring, so those
   * substrings must stay as they are.
   */
  val remittance =
    "GS*HP*SENDERID*RECEIVERID*20240115*1030*7*X*004010~ST*820*0001~BPR*C*1500.00*C*ACH*CTX~TRN*1*12345~" +
      "N1*PR*ACME CORP~N1*PE*WIDGET INC~ENT*1~RMR*IV*INV1001**1500.00~SE*8*0001~GE*1*7~"
  val purchaseOrder =
    "GS*PO*SENDERID*RECEIVERID*20240115*1030*8*X*004010~ST*850*0002~BEG*00*SA*PO1001**20240115~" +
      "N1*ST*ACME DC*92*0042~N3*1 MAIN ST~N4*SPRINGFIELD*IL*62701~PO1*1*10*EA*9.50**VP*W-1~PID*F****WIDGET~" +
      "PO1*2*5*EA*4.25**VP*W-2~CTT*2~SE*10*0002~GE*1*8~"
  /**
   * extra goes inside the same group after the 997, and GE01 becomes 2 when it is not empty.
   */
  def ackGroup(extra: String) =
    s"GS*FA*SENDERID*RECEIVERID*20240115*1030*9*X*004010~ST*997*0001~AK1*PO*1~AK2*850*0001~AK5*A~AK9*A*1*1*1~SE*6*0001~${extra}GE*${if extra.isEmpty then 1 else 2}*9~"
  /**
   * IEA01 is the number of group strings passed in.
   */
  def interchange(groups: String*): String = isa + groups.mkString + s"IEA*${groups.size}*000000101~"
  /**
   * Sender and receiver are swapped relative to the input ISA; control number 5 is the base for
   * the ISA numbers checked in render997SplitsByPolicy.
   */
  val ackEnvelope = model.InterchangeEnvelope(PartyId(InterchangeIdQualifier.MutuallyDefined, "RECEIVERID"),
    PartyId(InterchangeIdQualifier.MutuallyDefined, "SENDERID"), 5)
