package co.pelnolix.x12.example

import co.pelnolix.x12.*
import co.pelnolix.x12.model.*
import co.pelnolix.x12.model.X12Types.*
import co.pelnolix.x12.parser.X12ParseError
import co.pelnolix.x12.render.Render997
import scala.io.Source

/**
 * Reads an X12 file and prints what the library makes of it; with a packed spec file as the second
 * argument, also validates each transaction of that set against the spec.
 */
@main def example(x12File: String, specFile: String*): Unit =
  val raw = Source.fromFile(x12File).mkString

  // 1. Envelope parse: groups, raw transactions and one 997 per group.
  val envelope =
    try X12Parser.parse(raw)
    catch case e: X12ParseError =>
      println(s"Strict parse failed: ${e.message}; parsing permissively")
      X12Parser.parse(raw, ParseMode.Permissive)
  envelope.functionalGroups.foreach { g =>
    println(s"Group ${g.functionalId} #${g.controlNumber} (${g.version.pretty()}): ${g.transactions.size} transaction(s)")
  }
  envelope.acks.foreach(ack => println(s"997: ${ack.value}"))

  // 2. Document model with its acknowledgement summary, and the 997 interchange it renders.
  val doc = X12Parser.parseIRDoc(raw)
  print(doc.pretty())
  println(doc.ack.report())
  if doc.ack.canAcknowledge then
    val isa = envelope.isa
    val ackEnvelope = model.InterchangeEnvelope(
      sender   = PartyId(isa.interchangeReceiverIdQual, isa.interchangeReceiverId.trim),
      receiver = PartyId(isa.interchangeSenderIdQual, isa.interchangeSenderId.trim),
      controlNumber = isa.interchangeControlNumber.toLong
    )
    Render997.render(ackEnvelope, doc.ack).foreach(println)

  // 3. Each transaction of the spec's set against the packed spec, with its diagnostics.
  specFile.headOption.foreach { path =>
    val spec = SpecPack.unpack(Source.fromFile(path).getLines().toSeq)
    for
      g  <- envelope.functionalGroups
      st <- g.transactions if st.value.startsWith(s"ST${envelope.isa.elementSep}${spec.transactionSetId}")
    do
      val result = X12Parser.parseTransaction(st, spec)
      println(s"ST ${result.validation.transactionSetId} (${result.validation.controlNumber}): ${if result.validation.passed then "passed" else "failed"}")
      result.validation.diagnostics.foreach(d => println(s"  - ${d.message}"))
  }
