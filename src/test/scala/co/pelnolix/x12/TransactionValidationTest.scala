/*
 * Checks transaction parsing and validation against two small specs in the line format
 * SpecPack.unpack reads: an 850 with a PO1 loop and a REF rule, and an 856 with an HL tree. Each
 * test hands body segments to run, which wraps them in ST/SE and parses them. The test then
 * inspects the segment tree, the pass flag or the exact diagnostic messages. Raw offsets in those
 * messages count characters from the ST that run prepends.
 */
package co.pelnolix.x12

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import model.*
import model.X12Types.X12_ST

object TransactionValidationTest:
  /**
   * Kept as raw lines so tests can build variant specs by string replacement. The messages below
   * confirm the ELM fields after the id: requirement flag, X12 type, minimum and maximum length,
   * and code list name. So BEG02 allows 1 to 10 characters, and PO103 accepts only the UOM codes
   * CA or EA.
   */
  val lines850: Vector[String] =
    """X|850|004010
      |CTT|PO1
      |SEG|BEG|M|1
      |ELM|BEG01|M|ID|2|2|BEG01
      |ELM|BEG02|M|AN|1|10|
      |ELM|BEG03|O|DT|8|8|
      |SEG|REF|O|2
      |RULE|ERROR|VR-NEEDS-REF02
      |WHEN|REF01="VR"
      |MUST|EXISTS(REF02)
      |ELM|REF01|M|ID|2|2|REF01
      |ELM|REF02|O|AN|1|30|
      |LOOP|PO1|M|3|1
      |ELM|PO101|O|AN|1|20|
      |ELM|PO102|M|R|1|15|
      |ELM|PO103|M|ID|2|2|UOM
      |SEG|PID|O|1
      |ELM|PID01|M|ID|1|1|PID01
      |ELM|PID05|O|AN|1|80|
      |END
      |SEG|CTT|M|1
      |ELM|CTT01|M|N0|1|6|
      |CODE|BEG01|00
      |CODE|PID01|F
      |CODE|REF01|IA,VR
      |CODE|UOM|CA,EA""".stripMargin.linesIterator.toVector
  val spec850: X12Specification = SpecPack.unpack(lines850)

  val spec856: X12Specification = SpecPack.unpack(
    """X|856|004010
      |SEG|BSN|M|1
      |ELM|BSN01|M|ID|2|2|BSN01
      |ELM|BSN02|M|AN|2|30|
      |NLOOP|HL|M|100|1|HL03
      |ELM|HL01|M|AN|1|12|
      |ELM|HL02|O|AN|1|12|
      |ELM|HL03|M|ID|1|2|HL03
      |SEG|PRF|O|1
      |ELM|PRF01|M|AN|1|22|
      |SEG|LIN|O|1
      |ELM|LIN02|M|ID|2|2|LIN02
      |ELM|LIN03|M|AN|1|48|
      |SEG|SN1|O|1
      |ELM|SN102|M|R|1|10|
      |SEG|TD5|O|1
      |ELM|TD503|M|AN|2|80|
      |END
      |CODE|BSN01|00
      |CODE|HL03|I,O,S
      |CODE|LIN02|VP""".stripMargin.linesIterator.toSeq)

  /**
   * HL*1 has an empty HL02, so it is the root shipment. HL02 names the parent's HL01, so HL*2 is
   * the order under it, and HL*3 and HL*4 are items under that order.
   */
  val ship856: Vector[String] = Vector("BSN*00*SHIP1", "HL*1**S", "TD5***UPSN", "HL*2*1*O", "PRF*PO1",
    "HL*3*2*I", "LIN**VP*W1", "SN1**5", "HL*4*2*I", "LIN**VP*W2", "SN1**3")

  /**
   * SE's count is segs.size + 2 because ST and SE count themselves, so five body segments give
   * SE*7. mkString uses '~' as both separator and end, so every segment, SE included, is
   * terminated.
   */
  def run(spec: X12Specification, segs: String*): ParsedTransactionValidationResult =
    val all = s"ST*${spec.transactionSetId}*0001" +: segs :+ s"SE*${segs.size + 2}*0001"
    X12Parser.parseTransaction(X12_ST(all.mkString("", "~", "~")), spec)

class TransactionValidationTest:
  import TransactionValidationTest.*

  private def msgs(r: TransactionValidationResult) = r.diagnostics.map(_.message).mkString("\n")

  @Test def parsesPo1LoopsAndCountsThemForCtt(): Unit =
    val body = Vector("BEG*00*P1*20240131", "REF*VR*V1", "PO1*1*2*EA", "PID*F****BOLT", "PO1*2*5*CA")
    // CTT01 of 2 matches the two PO1 loops, and the PID after the first PO1 nests inside that loop
    // rather than at the root.
    val ok = run(spec850, body :+ "CTT*2"*)
    assertTrue(ok.validation.passed, msgs(ok.validation))
    val root = ok.transaction.get.segments
    assertEquals(Vector("BEG", "REF", "PO1", "PO1", "CTT"), root.children.map(_.id))
    val po1 = root.children(2).asInstanceOf[LogicalNode]
    assertEquals(Some("2"), po1.field("PO102"))
    assertEquals(Vector("PID"), po1.children.map(_.id))
    // Only CTT01 changes, so exactly one structural error is expected.
    val bad = run(spec850, body :+ "CTT*3"*).validation
    assertFalse(bad.passed)
    assertEquals(Vector(TransactionSyntaxError.StructuralError), bad.diagnostics.collect { case d: TransactionSyntaxDiagnostic => d.error })

  @Test def validatesHlTreeNestedAfterTheBodysLastSegment(): Unit =
    val parsed = run(spec856, ship856*)
    val tx = parsed.transaction.get
    val res = X12Validator.validateTransaction(tx, spec856)
    assertTrue(parsed.validation.passed && res.passed, msgs(res))
    // Child 0 is BSN, so child 1 is the HL*1 shipment; its order node is the child after TD5.
    val shipment = tx.segments.children(1).asInstanceOf[LogicalNode]
    val order = shipment.children(1).asInstanceOf[LogicalNode]
    assertEquals(Vector("TD5", "HL"), shipment.children.map(_.id))
    assertEquals(Vector("PRF", "HL", "HL"), order.children.map(_.id))
    val items = order.children.collect { case l: LogicalNode => l }
    assertEquals(Vector(Some(HLRole.Shipment), Some(HLRole.Order), Some(HLRole.Item), Some(HLRole.Item)),
      (shipment +: order +: items).map(_.meta.role))
    assertEquals(Vector("LIN", "SN1"), items(1).children.map(_.id))
    // An HL whose parent was closed by a later root still hangs under that parent.
    val reopened = run(spec856, "BSN*00*SHIP1", "HL*1**S", "HL*2*1*O", "HL*3**S", "HL*4*1*O").transaction.get.segments.children
    // HL*1 gets the children with HL01 2 and 4, while HL*3 gets none.
    assertEquals(Vector(Vector("2", "4"), Vector()), reopened.collect { case l: LogicalNode => l.children.flatMap(_.field("HL01")) })
    // An HL02 naming no HL01 leaves no tree.
    val orphan = run(spec856, "BSN*00*SHIP1", "HL*1**S", "HL*2*9*O")
    assertEquals(None, orphan.transaction)
    assertFalse(orphan.validation.passed)

  @Test def structuralDiagnosticsCarryMessages(): Unit =
    // The expected faults are: no BEG, three REFs against maxUse 2, DTM unknown to the spec, and
    // four PO1 loops against a maximum of 3. DTM is segment #4 when the first REF counts as #1.
    // Its offset is 12 characters for ST*850*0001~ plus three 7-character REF*IA~ segments, which
    // gives 33.
    val res = run(spec850, "REF*IA", "REF*IA", "REF*IA", "DTM*002", "PO1*1*1*EA", "PO1*2*1*EA", "PO1*3*1*EA", "PO1*4*1*EA", "CTT*4").validation
    assertFalse(res.passed)
    assertEquals(Vector(
      "At unknown location. Missing required segment BEG. Action: Insert BEG at the expected position.",
      "At unknown location. Segment REF repeats 3 times (max 2). Action: Reduce REF repeats or increase maxUse in spec if intentional.",
      "At segment #4 (raw offset 33). Unexpected segment DTM. Action: Remove DTM or update loop/segment order in the spec.",
      "At unknown location. Loop PO1 repeats 4 times (max 3). Action: Reduce PO1 loop occurrences or adjust loop maxUse."
    ), res.diagnostics.map(_.message))

  @Test def elementAndRuleDiagnostics(): Unit =
    // BEG02 is 15 characters against a maximum of 10, BEG03 names February 30, PO102 is X in one
    // loop and empty in another, PO103 is ZZ, and REF*VR lacks the REF02 the rule demands. BEG
    // starts at offset 12, so BEG02 starts at 19 and BEG03 at 19 + 15 + 1 = 35.
    val body = Vector("BEG*00*TOO-LONG-NUMBER*20240230", "REF*VR", "PO1*1*X*EA", "PO1*2*3*ZZ", "PO1*3**EA", "CTT*3")
    val res = run(spec850, body*).validation
    assertFalse(res.passed)
    // The rule violation comes before element errors from earlier segments, so the expected order
    // is not by segment position.
    assertEquals(Vector(
      "At segment #2 (raw offset 44). Rule 'VR-NEEDS-REF02' violated in segment REF (ERROR). Action: Review the rule condition and update the segment values.",
      "At segment #1, element #2 (raw offset 19). BEG element #2 length 15 is out of bounds (expected 1-10). Action: Adjust element length to fit the allowed range.",
      "At segment #1, element #3 (raw offset 35). BEG element #3 value '20240230' has wrong type (expected DT). Action: Use a value matching the expected X12 type.",
      "At segment #3, element #2 (raw offset 57). PO1 element #2 value 'X' has wrong type (expected R). Action: Use a value matching the expected X12 type.",
      "At segment #4, element #3 (raw offset 70). PO1 element #3 code 'ZZ' is not allowed by the spec. Action: Use one of the allowed code values for this element.",
      "At segment #5, element #2 (raw offset 79). PO1 element #2 is required but missing. Action: Provide the missing element value."
    ), res.diagnostics.map(_.message))
    // The same rule as a WARNING is reported but does not fail the transaction.
    val warn = SpecPack.unpack(lines850.map(_.replace("RULE|ERROR", "RULE|WARNING")))
    val w = run(warn, "BEG*00*P1", "REF*VR", "PO1*1*2*EA", "CTT*1").validation
    assertTrue(w.passed, msgs(w))
    assertEquals(Vector("VR-NEEDS-REF02"), w.diagnostics.collect { case d: RuleViolationDiagnostic => d.ruleId })
    // A composite reference reads its own component of the element.
    val composite = SpecPack.unpack(lines850.map(_.replace("MUST|EXISTS(REF02)", "MUST|AND(IN(REF02.1,AB),REF02.2=\"7\")")))
    val byComponent = Seq("REF*VR*AB:7", "REF*VR*AB:8").map(ref => run(composite, "BEG*00*P1", ref, "PO1*1*2*EA", "CTT*1").validation.passed)
    assertEquals(Seq(true, false), byComponent)
