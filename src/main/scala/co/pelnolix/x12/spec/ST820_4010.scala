/*
 * Describes the X12 820 transaction set, version 004010, as a CanonicalSpec made of two
 * identifiers and a pipe-delimited text table. Blank lines and lines starting with '#' only
 * separate and label sections. SEG lines give a segment tag, its M or O usage and its repeat
 * limit, and the ELM lines that follow list that segment's elements in order. LOOP lines carry the
 * same usage and repeat fields plus one trailing field, and each is closed by its own END, so the
 * nested RMR loop closes before the ENT loop does. CODE lines at the end map each code key to a
 * comma-separated list of allowed values.
 */
package co.pelnolix.x12
package spec

import model.CanonicalSpec

/**
 * A LOOP line is followed directly by ELM lines, with no SEG line of its own, so those elements
 * belong to the loop's opening segment: N101 to N104 for N1, ENT01 for ENT, and RMR01 to RMR08 for
 * RMR. Every member here is a def, so reading specLines runs stripMargin again on each call.
 */
object ST820_4010 extends CanonicalSpec:
  /**
   * This value and the second field of the "X|820|004010" header line in specLines state the same
   * id, so changing one without the other leaves them disagreeing.
   */
  def transactionSetId: String = "820"
  /**
   * It is kept as a String, so the leading zeros survive, and it matches the third field of the
   * header line. A numeric type would turn 004010 into 4010.
   */
  def version: String          = "004010"
  /**
   * stripMargin removes only the leading whitespace and the first '|' on each line, so
   * "|X|820|004010" becomes "X|820|004010" and every later '|' stays as a field separator. Spaces
   * after that first '|', as in "  SEG|N2", are kept. An ELM line such as
   * "ELM|BPR04|O|ID|1|3|BPR04" marks an optional ID element 1 to 3 characters long whose
   * allowed values come from "CODE|BPR04". An empty last field means the element has no code list.
   * The heading REF, the N1 loop REF and the RMR loop REF all name the code key REF01, so editing
   * that one CODE line changes all three.
   */
  def specLines: String =
    """
      |X|820|004010
      |
      |# =========================
      |# Heading
      |# =========================
      |
      |SEG|BPR|M|1
      |ELM|BPR01|M|ID|1|2|BPR01
      |ELM|BPR02|M|R|1|18|
      |ELM|BPR03|O|ID|1|1|BPR03
      |ELM|BPR04|O|ID|1|3|BPR04
      |ELM|BPR05|O|ID|3|3|BPR05
      |ELM|BPR06|O|ID|1|2|BPR06
      |ELM|BPR07|O|AN|1|10|
      |ELM|BPR08|O|ID|8|8|
      |ELM|BPR09|O|AN|1|12|
      |ELM|BPR10|O|ID|1|2|BPR10
      |ELM|BPR11|O|AN|1|10|
      |ELM|BPR12|O|ID|1|2|BPR12
      |ELM|BPR13|O|AN|1|10|
      |ELM|BPR14|O|ID|8|8|
      |ELM|BPR15|O|AN|1|12|
      |ELM|BPR16|O|DT|8|8|
      |
      |SEG|TRN|O|1
      |ELM|TRN01|M|ID|1|2|TRN01
      |ELM|TRN02|M|AN|1|30|
      |ELM|TRN03|O|AN|1|30|
      |ELM|TRN04|O|AN|1|30|
      |
      |SEG|CUR|O|1
      |ELM|CUR01|M|ID|2|2|
      |ELM|CUR02|M|ID|3|3|
      |
      |SEG|REF|O|999
      |ELM|REF01|M|ID|2|3|REF01
      |ELM|REF02|O|AN|1|30|
      |ELM|REF03|O|AN|1|35|
      |
      |SEG|DTM|O|999
      |ELM|DTM01|M|ID|3|3|
      |ELM|DTM02|O|DT|8|8|
      |ELM|DTM03|O|TM|4|8|
      |ELM|DTM04|O|TM|4|8|
      |ELM|DTM05|O|ID|1|2|
      |ELM|DTM06|O|AN|1|35|
      |
      |# N1 Party Identification loop (Heading)
      |LOOP|N1|O|999|0
      |ELM|N101|M|ID|2|3|N101
      |ELM|N102|O|AN|1|60|
      |ELM|N103|O|ID|1|2|
      |ELM|N104|O|AN|2|80|
      |  SEG|N2|O|2
      |  ELM|N201|M|AN|1|60|
      |  ELM|N202|O|AN|1|60|
      |
      |  SEG|N3|O|2
      |  ELM|N301|M|AN|1|55|
      |  ELM|N302|O|AN|1|55|
      |
      |  SEG|N4|O|1
      |  ELM|N401|O|AN|2|30|
      |  ELM|N402|O|ID|2|2|
      |  ELM|N403|O|AN|3|15|
      |  ELM|N404|O|ID|2|3|
      |  ELM|N405|O|ID|1|2|
      |  ELM|N406|O|ID|2|2|
      |  ELM|N407|O|AN|1|10|
      |
      |  SEG|REF|O|999
      |  ELM|REF01|M|ID|2|3|REF01
      |  ELM|REF02|O|AN|1|30|
      |  ELM|REF03|O|AN|1|35|
      |
      |  SEG|PER|O|999
      |  ELM|PER01|M|ID|2|2|
      |  ELM|PER02|O|AN|1|60|
      |  ELM|PER03|O|ID|2|2|
      |  ELM|PER04|O|AN|1|80|
      |  ELM|PER05|O|ID|2|2|
      |  ELM|PER06|O|AN|1|80|
      |  ELM|PER07|O|ID|2|2|
      |  ELM|PER08|O|AN|1|80|
      |
      |  SEG|DTM|O|999
      |  ELM|DTM01|M|ID|3|3|
      |  ELM|DTM02|O|DT|8|8|
      |  ELM|DTM03|O|TM|4|8|
      |END
      |
      |# =========================
      |# Detail
      |# =========================
      |
      |# ENT loop: Entity (Detail)
      |LOOP|ENT|O|1|0
      |ELM|ENT01|M|N0|1|6|
      |  # RMR loop inside ENT
      |  LOOP|RMR|O|999|0
      |  ELM|RMR01|M|ID|2|3|RMR01
      |  ELM|RMR02|M|AN|1|30|
      |  ELM|RMR03|O|ID|2|2|RMR03
      |  ELM|RMR04|O|R|1|18|
      |  ELM|RMR05|O|R|1|18|
      |  ELM|RMR06|O|R|1|18|
      |  ELM|RMR07|O|ID|2|2|
      |  ELM|RMR08|O|R|1|18|
      |
      |    SEG|ADX|O|999
      |    ELM|ADX01|M|ID|2|2|
      |    ELM|ADX02|O|AN|1|30|
      |    ELM|ADX03|M|R|1|18|
      |    ELM|ADX04|O|AN|1|80|
      |    ELM|ADX05|O|ID|2|2|
      |    ELM|ADX06|O|AN|1|30|
      |    ELM|ADX07|O|AN|1|80|
      |    ELM|ADX08|O|ID|2|3|
      |
      |    SEG|NTE|O|999
      |    ELM|NTE01|M|ID|3|3|NTE01
      |    ELM|NTE02|M|AN|1|80|
      |
      |    SEG|REF|O|999
      |    ELM|REF01|M|ID|2|3|REF01
      |    ELM|REF02|O|AN|1|30|
      |    ELM|REF03|O|AN|1|35|
      |
      |    SEG|DTM|O|999
      |    ELM|DTM01|M|ID|3|3|
      |    ELM|DTM02|O|DT|8|8|
      |    ELM|DTM03|O|TM|4|8|
      |
      |  END
      |END
      |
      |# =========================
      |# CODE section
      |# (Used by ELM lines where TYPE==ID and a CODEKEY is provided)
      |# =========================
      |
      |# BPR01 Transaction Handling Code (common)
      |CODE|BPR01|C,H,I
      |
      |# BPR03 Credit/Debit Flag Code (common)
      |CODE|BPR03|C,D
      |
      |# BPR04 Payment Method Code (common)
      |CODE|BPR04|ACH,CHK,DDP,NON,TRF,WT
      |
      |# BPR05 Payment Format Code (common; partner-specific usage varies)
      |CODE|BPR05|CCP,CTX,PPD,CCD
      |
      |# BPR06 (DFI ID qualifier) - common
      |CODE|BPR06|01,02,03,04
      |
      |# BPR10 / BPR12 qualifiers (commonly mirror bank id qualifiers)
      |CODE|BPR10|01,02,03,04
      |CODE|BPR12|01,02,03,04
      |
      |# TRN01 Trace Type Code (common)
      |CODE|TRN01|1,2,3
      |
      |# N101 Entity Identifier Code (very common subset)
      |CODE|N101|PR,PE,PY,SU,BY,ST,RI
      |
      |# REF01 Reference Identification Qualifier (subset shown in guide)
      |CODE|REF01|01,02,03,04,PB,PY
      |
      |# RMR01 Reference Identification Qualifier (subset shown in guide)
      |CODE|RMR01|AH,IV,PO
      |
      |# RMR03 Payment Action Code (common)
      |CODE|RMR03|AD,PP
      |
      |# NTE01 Note Reference Code (subset shown in guide)
      |CODE|NTE01|CBH,PMT
      |""".stripMargin
