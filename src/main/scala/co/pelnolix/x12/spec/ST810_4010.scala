/*
 * Describes the 810 transaction set at version 004010 as packed spec text, reached through
 * transactionSetId, version and specLines. The text follows the SpecPack line grammar: a header,
 * heading segments, the N1 loop, the IT1 detail loop with its nested PID and SAC loops, then the
 * summary segments and the code lists. When SpecPack.unpack reads it, each SEG collects the ELM
 * lines below it until the next SEG, LOOP, END or CODE line. Each END closes the innermost open
 * loop, so the MEA segment ends up inside PID and PID inside IT1.
 */
package co.pelnolix.x12
package spec

import model.CanonicalSpec

/**
 * transactionSetId and version repeat the first two header fields of specLines, 810 and 004010, so
 * the two must be changed together.
 */
object ST810_4010 extends CanonicalSpec:
  def transactionSetId: String = "810"
  /**
   * Kept here as a plain string. SpecPack.unpack builds its own version value from the header's
   * copy through SupportedX12Version.fromMajor.
   */
  def version: String          = "004010"
  /**
   * stripMargin removes only the margin up to the first '|', so each line keeps its own
   * separators. Indentation, blank lines and '#' headings do no harm, because unpack trims every
   * line and skips blank and '#' lines. Each loop lists its own ELM lines before its first body
   * SEG, since an ELM joins the open segment when there is one. Every code-list key named in an
   * ELM line, such as BIG07 or SAC01, has a CODE line at the end. An ELM ending in an empty field
   * has no code list. CTT appears as an ordinary SEG and not as a CTT directive.
   */
  def specLines: String =
    """
      |X|810|004010
      |
      |# Heading
      |
      |SEG|BIG|M|1
      |ELM|BIG01|M|DT|8|8|
      |ELM|BIG02|M|AN|1|22|
      |ELM|BIG03|O|DT|8|8|
      |ELM|BIG04|O|AN|1|22|
      |ELM|BIG05|O|AN|1|30|
      |ELM|BIG06|O|AN|1|8|
      |ELM|BIG07|O|ID|2|2|BIG07
      |ELM|BIG08|O|ID|2|2|
      |
      |SEG|NTE|O|100
      |ELM|NTE01|O|ID|3|3|
      |ELM|NTE02|M|AN|1|80|
      |
      |SEG|CUR|O|1
      |ELM|CUR01|M|ID|2|3|
      |ELM|CUR02|M|ID|3|3|
      |ELM|CUR03|O|R|4|10|
      |
      |SEG|REF|O|12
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
      |  ELM|REF03|O|AN|1|80|
      |
      |  SEG|PER|O|3
      |  ELM|PER01|M|ID|2|2|
      |  ELM|PER02|O|AN|1|60|
      |  ELM|PER03|O|ID|2|2|
      |  ELM|PER04|O|AN|1|80|
      |END
      |
      |SEG|ITD|O|999
      |ELM|ITD01|O|ID|2|2|
      |ELM|ITD02|O|ID|1|2|
      |ELM|ITD03|O|R|1|6|
      |ELM|ITD04|O|DT|8|8|
      |ELM|ITD05|O|N0|1|3|
      |ELM|ITD06|O|DT|8|8|
      |ELM|ITD07|O|N0|1|3|
      |ELM|ITD08|O|N2|1|10|
      |
      |SEG|DTM|O|10
      |ELM|DTM01|M|ID|3|3|
      |ELM|DTM02|O|DT|8|8|
      |ELM|DTM03|O|TM|4|8|
      |
      |SEG|FOB|O|1
      |ELM|FOB01|M|ID|2|2|
      |ELM|FOB02|O|ID|2|2|
      |ELM|FOB03|O|AN|1|80|
      |
      |# Detail
      |
      |LOOP|IT1|O|200000|0
      |ELM|IT101|O|AN|1|20|
      |ELM|IT102|O|R|1|10|
      |ELM|IT103|O|ID|2|2|
      |ELM|IT104|O|R|1|17|
      |ELM|IT105|O|ID|2|2|
      |ELM|IT106|O|ID|2|2|
      |ELM|IT107|O|AN|1|48|
      |ELM|IT108|O|ID|2|2|
      |ELM|IT109|O|AN|1|48|
      |ELM|IT110|O|ID|2|2|
      |ELM|IT111|O|AN|1|48|
      |  SEG|TXI|O|10
      |  ELM|TXI01|M|ID|2|2|TXI01
      |  ELM|TXI02|O|R|1|18|
      |  ELM|TXI03|O|R|1|10|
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
      |  SEG|DTM|O|10
      |  ELM|DTM01|M|ID|3|3|
      |  ELM|DTM02|O|DT|8|8|
      |
      |  LOOP|SAC|O|25|0
      |  ELM|SAC01|M|ID|1|1|SAC01
      |  ELM|SAC02|O|ID|4|4|
      |  ELM|SAC03|O|ID|2|2|
      |  ELM|SAC04|O|AN|1|10|
      |  ELM|SAC05|O|N2|1|15|
      |  ELM|SAC06|O|ID|1|1|
      |  ELM|SAC07|O|R|1|6|
      |  ELM|SAC08|O|R|1|9|
      |  ELM|SAC09|O|ID|2|2|
      |  ELM|SAC10|O|R|1|15|
      |  ELM|SAC11|O|R|1|15|
      |  ELM|SAC12|O|ID|2|2|
      |  ELM|SAC13|O|AN|1|30|
      |  ELM|SAC14|O|AN|1|30|
      |  ELM|SAC15|O|AN|1|80|
      |    SEG|TXI|O|10
      |    ELM|TXI01|M|ID|2|2|TXI01
      |    ELM|TXI02|O|R|1|18|
      |    ELM|TXI03|O|R|1|10|
      |  END
      |END
      |
      |# Summary
      |
      |SEG|TDS|M|1
      |ELM|TDS01|M|N2|1|15|
      |ELM|TDS02|O|N2|1|15|
      |ELM|TDS03|O|N2|1|15|
      |ELM|TDS04|O|N2|1|15|
      |
      |SEG|TXI|O|10
      |ELM|TXI01|M|ID|2|2|TXI01
      |ELM|TXI02|O|R|1|18|
      |ELM|TXI03|O|R|1|10|
      |
      |SEG|CAD|O|1
      |ELM|CAD01|O|ID|1|2|
      |ELM|CAD02|O|AN|2|4|
      |ELM|CAD03|O|AN|1|10|
      |ELM|CAD04|O|ID|2|4|
      |ELM|CAD05|O|AN|1|35|
      |
      |LOOP|SAC|O|25|0
      |ELM|SAC01|M|ID|1|1|SAC01
      |ELM|SAC02|O|ID|4|4|
      |ELM|SAC03|O|ID|2|2|
      |ELM|SAC04|O|AN|1|10|
      |ELM|SAC05|O|N2|1|15|
      |ELM|SAC06|O|ID|1|1|
      |ELM|SAC07|O|R|1|6|
      |ELM|SAC08|O|R|1|9|
      |ELM|SAC09|O|ID|2|2|
      |ELM|SAC10|O|R|1|15|
      |ELM|SAC11|O|R|1|15|
      |ELM|SAC12|O|ID|2|2|
      |ELM|SAC13|O|AN|1|30|
      |ELM|SAC14|O|AN|1|30|
      |ELM|SAC15|O|AN|1|80|
      |  SEG|TXI|O|10
      |  ELM|TXI01|M|ID|2|2|TXI01
      |  ELM|TXI02|O|R|1|18|
      |  ELM|TXI03|O|R|1|10|
      |END
      |
      |SEG|CTT|O|1
      |ELM|CTT01|M|N0|1|6|
      |ELM|CTT02|O|R|1|10|
      |
      |CODE|BIG07|CI,CN,CR,DI,DR,FD,PR
      |CODE|REF01|BM,CN,DP,IA,IV,PK,PO,VN
      |CODE|N101|BT,BY,RE,RI,SE,SF,ST,SU,VN
      |CODE|TXI01|CA,CG,CP,GS,LS,ST,VA
      |CODE|PID01|F,S,X
      |CODE|SAC01|A,C,N
      |""".stripMargin
