/*
 * Describes the 860 transaction set at version 004010 in the packed line format. BCH opens the
 * heading, followed by optional reference, contact, date and N1 party loop entries. The optional
 * POC loop holds line items with nested PID, SAC and N1 loops, and CTT closes the summary.
 * ST860_5010 reuses this text with the header rewritten, so edits here change both versions.
 */
package co.pelnolix.x12
package spec

import model.CanonicalSpec

/**
 * specLines is a def, so the stripMargin text is rebuilt on each call, including each call of
 * ST860_5010.specLines.
 */
object ST860_4010 extends CanonicalSpec:
  /**
   * Matches the second field of the X|860|004010 header line.
   */
  def transactionSetId: String = "860"
  /**
   * Must stay equal to the header's third field, because ST860_5010 replaces the exact text
   * X|860|004010.
   */
  def version: String          = "004010"
  /**
   * POC01 to POC11 come right after the LOOP line and before its first SEG, which makes them the
   * loop's own elements. Among them, only POC02 names a code list. LOOP|POC|O|100000|0 reads max
   * 100000 then min 0, the order openLoop expects. BCH01 and BCH02 name their own CODE lists, and
   * BCH06 is the mandatory date element.
   */
  def specLines: String =
    """
      |X|860|004010
      |
      |# Heading
      |
      |SEG|BCH|M|1
      |ELM|BCH01|M|ID|2|2|BCH01
      |ELM|BCH02|M|ID|2|2|BCH02
      |ELM|BCH03|M|AN|1|22|
      |ELM|BCH04|O|AN|1|30|
      |ELM|BCH05|O|AN|1|8|
      |ELM|BCH06|M|DT|8|8|
      |
      |SEG|CUR|O|1
      |ELM|CUR01|M|ID|2|3|
      |ELM|CUR02|M|ID|3|3|
      |
      |SEG|REF|O|999
      |ELM|REF01|M|ID|2|3|REF01
      |ELM|REF02|O|AN|1|30|
      |ELM|REF03|O|AN|1|80|
      |
      |SEG|PER|O|3
      |ELM|PER01|M|ID|2|2|
      |ELM|PER02|O|AN|1|60|
      |ELM|PER03|O|ID|2|2|
      |ELM|PER04|O|AN|1|80|
      |ELM|PER05|O|ID|2|2|
      |ELM|PER06|O|AN|1|80|
      |
      |SEG|FOB|O|999
      |ELM|FOB01|M|ID|2|2|
      |ELM|FOB02|O|ID|2|2|
      |ELM|FOB03|O|AN|1|80|
      |
      |SEG|DTM|O|10
      |ELM|DTM01|M|ID|3|3|
      |ELM|DTM02|O|DT|8|8|
      |ELM|DTM03|O|TM|4|8|
      |
      |LOOP|N1|O|200|0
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
      |
      |  SEG|REF|O|12
      |  ELM|REF01|M|ID|2|3|REF01
      |  ELM|REF02|O|AN|1|30|
      |
      |  SEG|PER|O|999
      |  ELM|PER01|M|ID|2|2|
      |  ELM|PER02|O|AN|1|60|
      |  ELM|PER03|O|ID|2|2|
      |  ELM|PER04|O|AN|1|80|
      |END
      |
      |# Detail
      |
      |LOOP|POC|O|100000|0
      |ELM|POC01|O|AN|1|20|
      |ELM|POC02|M|ID|2|2|POC02
      |ELM|POC03|O|R|1|15|
      |ELM|POC04|O|R|1|15|
      |ELM|POC05|O|ID|2|2|
      |ELM|POC06|O|R|1|17|
      |ELM|POC07|O|ID|2|2|
      |ELM|POC08|O|ID|2|2|
      |ELM|POC09|O|AN|1|48|
      |ELM|POC10|O|ID|2|2|
      |ELM|POC11|O|AN|1|48|
      |  SEG|CUR|O|1
      |  ELM|CUR01|M|ID|2|3|
      |  ELM|CUR02|M|ID|3|3|
      |
      |  LOOP|PID|O|1000|0
      |  ELM|PID01|M|ID|1|1|PID01
      |  ELM|PID02|O|ID|2|3|
      |  ELM|PID03|O|ID|2|2|
      |  ELM|PID04|O|AN|1|12|
      |  ELM|PID05|O|AN|1|80|
      |    SEG|MEA|O|10
      |    ELM|MEA01|O|ID|2|2|
      |    ELM|MEA02|O|ID|1|3|
      |    ELM|MEA03|O|R|1|20|
      |  END
      |
      |  SEG|PO4|O|1
      |  ELM|PO401|O|N0|1|6|
      |  ELM|PO402|O|R|1|8|
      |  ELM|PO403|O|ID|2|2|
      |
      |  SEG|REF|O|999
      |  ELM|REF01|M|ID|2|3|REF01
      |  ELM|REF02|O|AN|1|30|
      |  ELM|REF03|O|AN|1|80|
      |
      |  LOOP|SAC|O|25|0
      |  ELM|SAC01|M|ID|1|1|SAC01
      |  ELM|SAC02|O|ID|4|4|
      |  ELM|SAC03|O|ID|2|2|
      |  ELM|SAC04|O|AN|1|10|
      |  ELM|SAC05|O|N2|1|15|
      |  END
      |
      |  SEG|DTM|O|10
      |  ELM|DTM01|M|ID|3|3|
      |  ELM|DTM02|O|DT|8|8|
      |  ELM|DTM03|O|TM|4|8|
      |
      |  LOOP|N1|O|200|0
      |  ELM|N101|M|ID|2|3|N101
      |  ELM|N102|O|AN|1|60|
      |  ELM|N103|O|ID|1|2|
      |  ELM|N104|O|AN|2|80|
      |    SEG|N3|O|2
      |    ELM|N301|M|AN|1|55|
      |    ELM|N302|O|AN|1|55|
      |
      |    SEG|N4|O|1
      |    ELM|N401|O|AN|2|30|
      |    ELM|N402|O|ID|2|2|
      |    ELM|N403|O|AN|3|15|
      |    ELM|N404|O|ID|2|3|
      |  END
      |END
      |
      |# Summary
      |
      |SEG|CTT|O|1
      |ELM|CTT01|M|N0|1|6|
      |ELM|CTT02|O|R|1|10|
      |
      |CODE|BCH01|01,04,05,06,07
      |CODE|BCH02|BK,DS,KN,NE,RL,SA
      |CODE|REF01|CT,DP,IA,PD,VN
      |CODE|N101|BT,BY,SF,ST,SU,VN
      |CODE|POC02|AI,CA,CB,CT,DI,NC,PC,PQ,QD,QI,RZ
      |CODE|PID01|F,S,X
      |CODE|SAC01|A,C,N
      |""".stripMargin
