/*
 * Exercises the top-level X12 parser on a two-group interchange, an 850 and an 810, and then the
 * 997 reader. Outside Permissive mode, envelope faults throw X12ParseError naming the failing
 * segment. Permissive mode keeps the faulty transaction and writes the fault into the generated
 * acknowledgment's AK3, AK4, AK5 and AK9 segments. The last test reads those acknowledgments back
 * through parseAck997.
 */
package co.pelnolix.x12

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import model.*
import model.X12Types.*
import parser.X12ParseError

class X12ParserTest:

  /**
   * ISA fields are fixed width, so the blank fields are ten spaces and sender and receiver are
   * padded to 15. The ':' before '~' is the component separator.
   */
  private val isa =
    s"ISA*00*${" " * 10}*00*${" " * 10}*ZZ*${"SENDER".padTo(15, ' ')}*ZZ*${"RECEIVER".padTo(15, ' ')}*240101*1200*U*00401*000000001*0*T*:~"
  private val po  = "ST*850*0001~BEG*00*SA*PO1**20240101~PO1*1*10*EA*2.5**VP*X1~CTT*1~SE*5*0001~"
  private val inv = "GS*IN*SENDER*RECEIVER*20240101*1200*2*X*004010~ST*810*0001~BIG*20240101*INV1~SE*3*0001~GE*1*2~"
  /**
   * The line breaks after ISA and GS sit between segments, and the default parse still succeeds.
   * IEA*2 counts both groups.
   */
  private val clean =
    s"$isa\nGS*PO*SENDER*RECEIVER*20240101*1200*1*X*004010~\n${po}GE*1*1~${inv}IEA*2*000000001~"

  private def permissive(raw: String) = X12Parser.parse(raw, ParseMode.Permissive)

  @Test def strictParseGivesGroupsTransactionsAndOne997PerGroup(): Unit =
    val env = X12Parser.parse(clean)
    assertEquals("000000001", env.isa.interchangeControlNumber)
    assertEquals(List(FunctionalId.PurchaseOrder, FunctionalId.Invoice), env.functionalGroups.map(_.functionalId))
    val g = env.functionalGroups.head
    assertEquals(("SENDER", "1", X12Version("004010", None)), (g.appSender, g.controlNumber, g.version))
    assertEquals(List(po), g.transactions.map(_.value))
    // There is one 997 per group, with ST control numbers 0001 and 0002 in group order. AK1 echoes
    // each group's functional id and GS control number.
    assertEquals(
      List("ST*997*0001~AK1*PO*1~AK2*850*0001~AK5*A~AK9*A*1*1*0~SE*6*0001~",
           "ST*997*0002~AK1*IN*2~AK2*810*0001~AK5*A~AK9*A*1*1*0~SE*6*0002~"),
      env.acks.map(_.value))

  @Test def strictParseThrowsOnBrokenEnvelope(): Unit =
    def fails(raw: String, mode: ParseMode = ParseMode.Normal) =
      // Returns the segment id carried by the thrown error, so each case asserts where parsing
      // stopped.
      assertThrows(classOf[X12ParseError], () => X12Parser.parse(raw, mode)).segmentId
    assertEquals("SE", fails(clean.replace("SE*5*", "SE*4*")))
    assertEquals("SE", fails(clean.replace("SE*5*0001", "SE*5*0002")))
    assertEquals("GE", fails(clean.replace("GE*1*1~", "GE*2*1~")))
    assertEquals("GE", fails(clean.replace("GE*1*1~", "")))
    // IEA02 and a segment after IEA fail in permissive mode too.
    val badIea = clean.replace("IEA*2*000000001", "IEA*2*000000002")
    assertEquals("IEA", fails(badIea))
    assertEquals("IEA", fails(badIea, ParseMode.Permissive))
    assertEquals("GS", fails(clean + "GS*PO*A*B*20240101*1200*9*X*004010~", ParseMode.Permissive))

  @Test def permissiveParseTurnsFaultsInto997Codes(): Unit =
    // SE*4 undercounts the five segments. The ack therefore reports AK3 on the SE at position 5
    // and AK4 on its element 1 with the bad value 4, and marks the set and group E, while the
    // transaction text is kept unchanged.
    val seCount = permissive(clean.replace("SE*5*", "SE*4*"))
    assertEquals(
      "ST*997*0001~AK1*PO*1~AK2*850*0001~AK3*SE*5**8~AK4*1**7*4~AK5*E*4~AK9*E*1*1*0~SE*8*0001~",
      seCount.ack.value)
    assertEquals(List(po.replace("SE*5*", "SE*4*")), seCount.functionalGroups.head.transactions.map(_.value))
    assertTrue(permissive(clean.replace("SE*5*0001", "SE*5*0002")).ack.value
      .contains("AK3*SE*5**8~AK4*2**7*0002~AK5*R*2~AK9*R*1*0*1~"))
    assertTrue(permissive(clean.replace("GE*1*1~", "GE*2*1~")).ack.value.contains("AK5*A~AK9*E*1*1*0*4~"))
    val noGe = permissive(clean.replace("GE*1*1~", ""))
    // Even without the first GE, both groups are still returned with their own control numbers.
    assertTrue(noGe.acks.head.value.contains("AK5*A~AK9*E*1*1*0*5~"))
    assertEquals(List("1", "2"), noGe.functionalGroups.map(_.controlNumber))

  @Test def ack997ReadsBackGroupsStatusesAndErrors(): Unit =
    // In the ack from the SE*4 case, E maps to AcceptedWithErrors and AK5's trailing code goes
    // into transactionErrors. The AK3 and AK4 fields become segment and element errors with no
    // loop id.
    val ack = X12Parser.parseAck997(permissive(clean.replace("SE*5*", "SE*4*")).ack)
    val g   = ack.groups.head
    assertEquals(1, ack.groups.size)
    assertEquals(("PO", "1", AckStatus.AcceptedWithErrors, 1, 1),
      (g.functionalId, g.groupControlNumber, g.status, g.declaredTransactionCount, g.receivedTransactionCount))
    val t = g.transactionAcks.head
    assertEquals(("850", "0001", AckStatus.AcceptedWithErrors), (t.transactionSetId, t.controlNumber, t.disposition))
    assertEquals(Vector("4"), t.transactionErrors)
    assertEquals(Vector(SegmentAckError997("SE", 5, None, "8")), t.segmentErrors)
    assertEquals(Vector(ElementAckError997("SE", 5, 1, None, "7", Some("4"))), t.elementErrors)
    // The element separator comes from the 997 itself.
    val pipes = X12Parser.parse(clean.replace('*', '|')).ack
    assertEquals(Vector(AckStatus.Accepted), X12Parser.parseAck997(pipes).groups.flatMap(_.transactionAcks.map(_.disposition)))
    // With '|' as separator, the '*' in AK4's bad value is plain data and stays in A*B.
    val starInData = X12_ST("ST|997|0001~AK1|PO|1~AK2|850|0001~AK3|BEG|2||8~AK4|3||7|A*B~AK5|E~AK9|E|1|1|0~SE|8|0001~")
    assertEquals(Vector(ElementAckError997("BEG", 2, 3, None, "7", Some("A*B"))),
      X12Parser.parseAck997(starInData).groups.head.transactionAcks.head.elementErrors)
    def fails(raw: String) = assertThrows(classOf[X12ParseError], () => X12Parser.parseAck997(X12_ST(raw))).segmentId
    // An AK2 before any AK1 fails at AK2, and an AK2 followed by AK9 without its AK5 fails at AK5.
    assertEquals("AK2", fails("ST*997*0001~AK2*850*0001~AK5*A~SE*3*0001~"))
    assertEquals("AK5", fails("ST*997*0001~AK1*PO*1~AK2*850*0001~AK9*A*1*1*0~SE*5*0001~"))
