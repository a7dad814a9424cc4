/*
 * Covers the write side. An InterchangeEnvelope renders a fixed-width ISA that ISAParser reads
 * back, and X12Builder assembles GS groups and ST transactions into text that X12Parser parses
 * again. The builder test parses an interchange and re-renders each well-formed transaction from
 * its 004010 canonical spec through StRenderer. It then adds a 997 built by Tx997 from a hand-made
 * AckSummary and compares what comes back. It also checks the builder's call order: addGS must
 * come before addST, and toX12 needs at least one group.
 */
package co.pelnolix.x12

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.time.Instant
import model.{AckStatus, AckSummary, ElementAckError, ElementAckError997, ElementSyntaxError, FunctionalId, GsAckSummary,
  InterchangeIdQualifier, PartyId, StAckSummary, UsageIndicator, WFBusinessGroup, X12Version}
import model.X12Types.*
import parser.ISAParser
import render.*
import spec.CanonicalRegistry

class EnvelopeAndBuilderTest:

  /**
   * A fixed control number and timestamp make the rendered ISA fully predictable; the two
   * qualifiers come out as ZZ and 01 in the text below.
   */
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
    // ISA is fixed width, so its length stays 106 whatever the party ids are; each id is
    // space-padded to fifteen characters, SENDER plus nine spaces.
    assertEquals(106, text.length)
    // The control number is zero-padded to nine digits, 42 becoming 000000042, and the instant is
    // written as a six-digit date and a four-digit time.
    assertEquals(
      s"ISA*00*${" " * 10}*00*${" " * 10}*ZZ*SENDER${" " * 9}*01*123456789${" " * 6}*240305*1407*U*00401*000000042*0*P*:~",
      text)
    val back = ISAParser.parse(text).toOption.get
    // Only the date-time is taken from the parsed side, so every other ISA field must round-trip
    // exactly.
    assertEquals(envelope.toISA.copy(interchangeDateTime = back.interchangeDateTime), back)
    val repeat = model.InterchangeEnvelope(envelope.sender, envelope.receiver, 42L, UsageIndicator.Production,
      timestamp = envelope.timestamp)
    // Two envelopes built from the same values and timestamp give equal ISA values.
    assertEquals(envelope.toISA, repeat.toISA)
    // A ten-digit control number does not fit the nine-digit field, so building its ISA throws
    // IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => envelope.copy(controlNumber = 1000000000L).toISA)

  @Test def builderWritesParsedTransactionsAnd997ThatTheParserReadsBack(): Unit =
    // SE01 of 11 counts ST through SE; the 856 sample below counts 14 the same way.
    val invoice = "ST*810*1001~BIG*20250228*INV-77~N1*ST*ACME DC*92*0042~N3*9 ELM ST~N4*AUSTIN*TX*78701~" +
      "IT1*1*2*EA*10**VP*W-1~PID*F****WIDGET~IT1*2*4*EA*5**VP*W-2~TDS*8800~CTT*2~SE*11*1001~"
    val shipment = "ST*856*2001~BSN*00*SHP1*20250228*1200~HL*1**S~TD1*CTN25*2~HL*2*1*O~PRF*PO-9~HL*3*2*I~" +
      "LIN**VP*W-1~SN1**2*EA~HL*4*2*I~LIN**VP*W-2~SN1**4*EA~CTT*4~SE*14*2001~"
    // Each group wraps one transaction and is declared 004010, the version later used to pick
    // canonical specs.
    def group(fid: String, cn: String, st: String) = s"GS*$fid*SENDERID*RECEIVERID*20250228*1200*$cn*X*004010~${st}GE*1*$cn~"
    // toWellFormed returns an Option, and get fails the test if the parsed interchange is not well
    // formed.
    val wf = X12Parser.parseIRDoc(IRDocTest.interchange(group("IN", "1", invoice), group("SH", "2", shipment))).toWellFormed().get
    val builder = X12Builder(envelope.toISA)
    // The pattern-matching function accepts only business groups; any other group kind would throw
    // MatchError here.
    wf.interchange.groups.foreach { case g: WFBusinessGroup =>
      // Group control numbers and versions are copied from the parsed groups, while sender and
      // receiver are replaced.
      builder.addGS(FunctionalId.fromCode(g.functionalId).get, "SENDER", "RECEIVER", g.controlNumber, g.version)
      g.transactions.foreach(tx => builder.addST(StRenderer.fromTransaction(CanonicalRegistry.require(tx.transactionSetId, "004010").spec, tx)))
    }
    // One 850 transaction with an element error on BEG, positions 2 and 3, for InvalidCodeValue;
    // read back further down, this error carries the code 7.
    val ack = AckSummary(true, None, Vector(GsAckSummary("PO", "7", 1, 1, 0, AckStatus.Accepted, Vector.empty,
      Vector.empty, Vector(StAckSummary("850", "0001", Vector(ElementAckError("BEG", Some(2), Some(3), ElementSyntaxError.InvalidCodeValue)),
        Vector.empty, false)))))
    // addGS returns the builder, so addST and toX12 chain; this third group holds the 997, with
    // control number 3.
    val x12 = builder.addGS(FunctionalId.FuncAck, "SENDER", "RECEIVER", "3", X12Version("004010", None))
      .addST(Tx997.fromAck("0001", ack))
      .toX12()
    val env = X12Parser.parse(x12)
    // Every segment comes back in the order received, loop starts and HL levels included, padded to the spec's
    // element count (BIG's eight here).
    val written = env.functionalGroups.take(2).map(_.transactions.head.value)
    // Trailing empty elements are stripped before comparing, because the renderer pads each
    // segment to its spec's element count.
    assertEquals(Vector(invoice, shipment), written.map(_.replaceAll("\\*+~", "~")))
    assertTrue(written.head.startsWith("ST*810*1001~BIG*20250228*INV-77******~N1*ST"), written.head)
    // Three acknowledgements come back, as many as there are groups, and each must carry an
    // accepted AK5 and an accepting AK9.
    assertEquals(3, env.acks.size)
    env.acks.foreach(a => assertTrue(a.value.contains("AK5*A~AK9*A*1*1*0~"), a.value))
    val read = X12Parser.parseAck997(env.functionalGroups(2).transactions.head)
    assertEquals(Vector(("PO", "7", AckStatus.Accepted)), read.groups.map(g => (g.functionalId, g.groupControlNumber, g.status)))
    // The AK4 error built from InvalidCodeValue reads back with code 7 at the same segment and
    // positions.
    assertEquals(Vector(ElementAckError997("BEG", 2, 3, None, "7", None)), read.groups.head.transactionAcks.head.elementErrors)
    // Tx997.fromAck refuses a summary that cannot be acknowledged.
    assertThrows(classOf[IllegalArgumentException], () => Tx997.fromAck("0002", ack.copy(canAcknowledge = false)))
    // Calling addST before any addGS breaks the builder's required order.
    assertThrows(classOf[BuilderStateException], () => X12Builder(envelope.toISA).addST(Tx997.fromAck("1", ack)))
    // A builder holding only an ISA has no group to write.
    assertThrows(classOf[MissingFunctionalGroupException], () => X12Builder(envelope.toISA).toX12())
