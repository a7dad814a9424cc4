package co.pelnolix.x12

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.time.Instant
import model.{AckStatus, AckSummary, Field, FunctionalId, GsAckSummary, InterchangeIdQualifier, LogicalMeta, LogicalNode,
  LogicalOrigin, PartyId, SegmentMeta, SegmentNode, StAckSummary, UsageIndicator, WFTransaction, X12Version}
import model.X12Types.*
import parser.ISAParser
import render.*

class EnvelopeAndBuilderTest:

  private val envelope = InterchangeEnvelope(
    PartyId(InterchangeIdQualifier.MutuallyDefined, "SENDER"),
    PartyId(InterchangeIdQualifier.DUNS, "123456789"),
    42L,
    UsageIndicator.Production,
    timestamp = Instant.parse("2024-03-05T14:07:00Z"))

  @Test def envelopeIsaRendersTo106CharsAndParsesBack(): Unit =
    val sb = StringBuilder()
    RenderISA.render(envelope.toISA, sb)
    val text = sb.toString
    assertEquals(106, text.length)
    assertEquals(
      s"ISA*00*${" " * 10}*00*${" " * 10}*ZZ*SENDER${" " * 9}*01*123456789${" " * 6}*240305*1407*U*00401*000000042*0*P*:~",
      text)
    val back = ISAParser.parse(text).toOption.get
    assertEquals(envelope.toISA.copy(interchangeDateTime = back.interchangeDateTime), back)
    val repeat = model.InterchangeEnvelope(envelope.sender, envelope.receiver, 42L, UsageIndicator.Production,
      timestamp = envelope.timestamp)
    assertEquals(envelope.toISA, repeat.toISA)
    assertThrows(classOf[IllegalArgumentException], () => envelope.copy(controlNumber = 1000000000L).toISA)

  @Test def builderWritesRendered820And997ThatTheParserReadsBack(): Unit =
    val spec = SpecPack.unpack(Seq("X|820|004010", "SEG|BPR|M|1", "ELM|BPR01|M|ID|1|2|", "ELM|BPR02|M|R|1|18|",
      "ELM|BPR03|O|ID|1|1|", "ELM|BPR04|O|ID|3|3|", "SEG|TRN|O|1", "ELM|TRN01|M|ID|1|2|", "ELM|TRN02|M|AN|1|30|"))
    def seg(id: String, pos: Int, values: String*) =
      SegmentNode(id, values.zipWithIndex.map((v, i) => Field(f"$id${i + 1}%02d", v)).toVector, SegmentMeta(pos, ""))
    // Out of order on purpose: rows follow the segment positions, and BPR is padded to the spec's four elements.
    val tx = WFTransaction("820", "0001", LogicalNode("820", Vector.empty,
      Vector(seg("TRN", 2, "1", "CHK1"), seg("BPR", 1, "C", "150.00")), LogicalMeta(LogicalOrigin.SpecDefined, None)))
    val ack = AckSummary(true, None, Vector(GsAckSummary("PO", "7", 1, 1, 0, AckStatus.Accepted, Vector.empty,
      Vector.empty, Vector(StAckSummary("850", "0001", Vector.empty, Vector.empty, false)))))
    val x12 = X12Builder(envelope.toISA)
      .addGS(FunctionalId.HealthPremium, "SENDER", "RECEIVER", "1", X12Version("004010", None))
      .addST(StRenderer.fromTransaction(spec, tx))
      .addGS(FunctionalId.FuncAck, "SENDER", "RECEIVER", "2", X12Version("004010", None))
      .addST(Tx997.fromAck("0001", ack))
      .toX12()
    val env = X12Parser.parse(x12)
    assertEquals("ST*820*0001~BPR*C*150.00**~TRN*1*CHK1~SE*4*0001~", env.functionalGroups.head.transactions.head.value)
    assertEquals(2, env.acks.size)
    env.acks.foreach(a => assertTrue(a.value.contains("AK5*A~AK9*A*1*1*0~"), a.value))
    val read = X12Parser.parseAck997(env.functionalGroups(1).transactions.head)
    assertEquals(Vector(("PO", "7", AckStatus.Accepted)), read.groups.map(g => (g.functionalId, g.groupControlNumber, g.status)))
    assertThrows(classOf[IllegalArgumentException], () => Tx997.fromAck("0002", ack.copy(canAcknowledge = false)))
    assertThrows(classOf[BuilderStateException], () => X12Builder(envelope.toISA).addST(Tx997.fromAck("1", ack)))
    assertThrows(classOf[MissingFunctionalGroupException], () => X12Builder(envelope.toISA).toX12())
