/*
 * Checks SpecPack's line format for specs. unpack builds an X12Specification from header, SEG,
 * LOOP, NLOOP, ELM, RULE, WHEN, MUST, END and CODE lines, and pack writes the same lines back. A
 * round trip must reproduce the input line for line, and each malformed input must raise
 * IllegalArgumentException with a specific message.
 */
package co.pelnolix.x12

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import model.{CompositeField, SimpleField}
import model.spec.*

class SpecPackTest:

  /**
   * LOOP and NLOOP open a block that the next END closes, so HL sits inside IT1 and PID inside HL;
   * CODE lines define the lists named by an ELM's last field.
   */
  private val lines =
    """X|810|005010
      |CTT|IT1
      |SEG|BIG|M|1
      |RULE|ERROR|R1
      |WHEN|AND(EXISTS(BIG01),NOT(BIG02="X"))
      |MUST|OR(IN(BIG07,CN,DI),XOR(EXISTS(BIG03),EXISTS(BIG04)))
      |ELM|BIG01|M|DT|8|8|
      |ELM|BIG02|C|AN|1|22|
      |LOOP|IT1|M|200000|1
      |RULE|WARNING|R2
      |MUST|EXISTS(C001.01)
      |ELM|IT101|O|AN|1|20|
      |ELM|IT103|O|ID|2|2|UOM
      |NLOOP|HL|O|10|0|HL03
      |ELM|HL01|M|AN|1|12|
      |SEG|PID|O|1000
      |ELM|PID01|M|ID|1|1|PID01
      |END
      |END
      |CODE|PID01|F,S
      |CODE|UOM|CA,EA""".stripMargin.linesIterator.toVector

  @Test def unpackThenPackGivesTheSameSpec(): Unit =
    // Comments, blank lines and indentation are skipped on the way in.
    val spec = SpecPack.unpack("# invoice" +: "" +: lines.map("  " + _))
    // pack leaves out the skipped comment, blank line and indentation, so its output equals the
    // raw lines.
    assertEquals(lines, spec.pack())
    // Unpacking the packed output gives an equal spec.
    assertEquals(spec, SpecPack.unpack(spec.pack()))
    assertEquals((SupportedX12Version.V5010, Some("IT1"), Vector("BIG", "IT1")),
      (spec.version, spec.cttCountSegmentId, spec.root.map(_.id)))
    val it1 = spec.root(1).asInstanceOf[LoopSegmentSpec]
    // C001.01 in an expression becomes a CompositeField, and with no WHEN line the rule has no
    // condition.
    assertEquals(RuleSpec("R2", None, Exists(CompositeField("", "C001", "01")), RuleSeverity.WARNING), it1.rules.head)
    val hl = it1.body.head.asInstanceOf[NestedLoopSegmentSpec]
    // The NLOOP's sixth field becomes its nesting key.
    assertEquals((ElementId("HL03"), Vector("PID")), (hl.nestingKey, hl.body.map(_.id)))
    assertEquals(Set("CA", "EA"), spec.codeLists("UOM"))
    // A RULE without an id is named after its owner and index.
    val anon = SpecPack.unpack(Seq("X|850|004010", "SEG|REF|O|1", "RULE|ERROR|", "MUST|EXISTS(REF02)"))
    assertEquals("REF#rule[0]", anon.root.head.rules.head.id)
    // The document pipeline's own SpecPack splits an AND list only at its top-level commas.
    val nested = co.pelnolix.x12.spec.SpecPack.unpack(Seq("X|850|004010", "SEG|REF|O|1", "RULE|ERROR|R", "MUST|AND(IN(REF01,DP,IA),REF02=\"A,B\")"))
    assertEquals(AndSpec(Vector(InSet(SimpleField("", "REF01"), Set("DP", "IA")), Equals(SimpleField("", "REF02"), "A,B"))),
      nested.root.head.rules.head.must)

  @Test def malformedLinesAreRejectedWithTheirMessage(): Unit =
    // Returns the message of the exception unpack throws for the given lines; the test fails if
    // nothing is thrown.
    def err(ls: String*) = assertThrows(classOf[IllegalArgumentException], () => SpecPack.unpack(ls)).getMessage
    val x = "X|850|004010"
    // Input holding only a comment counts as empty.
    assertEquals("Empty packed spec", err("# only a comment"))
    assertEquals("Invalid spec header (expected X|<tx>|<ver>): X|850", err("X|850"))
    assertEquals("Unsupported X12 version 004011", err("X|850|004011"))
    assertEquals("Invalid SEG line (expected 4 fields): SEG|BEG|M", err(x, "SEG|BEG|M"))
    assertEquals("Invalid integer 'x' in SEG|BEG|M|x", err(x, "SEG|BEG|M|x"))
    assertEquals("Unknown Presence code: Q", err(x, "SEG|BEG|Q|1"))
    // An ELM line needs an open SEG, LOOP or NLOOP before it.
    assertEquals("ELM with no active SEG/LOOP/NLOOP: ELM|BEG01|M|AN|1|2|", err(x, "ELM|BEG01|M|AN|1|2|"))
    assertEquals("Invalid ELM line (expected 7 fields): ELM|BEG01|M|AN|1|2", err(x, "SEG|BEG|M|1", "ELM|BEG01|M|AN|1|2"))
    assertEquals("Unknown X12 data type: XX", err(x, "SEG|BEG|M|1", "ELM|BEG01|M|XX|1|2|"))
    assertEquals("MUST without RULE: MUST|EXISTS(A)", err(x, "SEG|BEG|M|1", "MUST|EXISTS(A)"))
    assertEquals("Invalid RULE severity 'FATAL' in line: RULE|FATAL", err(x, "SEG|BEG|M|1", "RULE|FATAL"))
    // An END with no open block is rejected, and a LOOP that is never closed is reported with the
    // count of open blocks.
    assertEquals("END with no open loop", err(x, "END"))
    assertEquals("Unclosed LOOP/NLOOP blocks: 1", err(x, "LOOP|N1|O|9|0"))
    assertEquals("Invalid NLOOP line (expected 6 fields): NLOOP|HL|M|9|1", err(x, "NLOOP|HL|M|9|1"))
    // Only the start of the message is fixed for a CODE line whose values are blank.
    assertTrue(err(x, "CODE|K| , ").startsWith("Invalid CODE line"))
    assertEquals("Unknown packed spec line: FOO|1", err(x, "FOO|1"))
