/*
 * Describes the 850 transaction set at version 004010 as text in the line format SpecPack.unpack
 * reads: an X header, then SEG, ELM, LOOP and END lines in document order, then CODE lists. The
 * heading holds BEG and its companion segments plus the SAC and N1 loops. The detail is the PO1
 * line-item loop, with nested PID, SAC and N1 loops, and CTT closes the summary. ST850_5010 reuses
 * this text, so edits here change both versions.
 */
package co.pelnolix.x12
package spec

import model.CanonicalSpec

/**
 * specLines is a def, so the stripMargin text is rebuilt on each call. That includes each call of
 * ST850_5010.specLines, which reads this one.
 */
object ST850_4010 extends CanonicalSpec:
  /**
   * Matches the second field of the X|850|004010 header inside specLines.
   */
  def transactionSetId: String = "850"
  /**
   * Matches the header's third field. ST850_5010 searches for the exact text X|850|004010, so this
   * value and the header must change together, or the 5010 copy keeps the 004010 header.
   */
  def version: String          = "004010"
  /**
   * Unpack drops blank lines (including the one the leading newline makes), '#' lines and
   * indentation, so nesting comes only from LOOP and END pairs. LOOP fields read id, presence,
   * max, then min: LOOP|PO1|M|100000|1 allows 1 to 100000 repeats. ELM lines right after a LOOP
   * line and before any SEG become the loop's own elements, as SAC01 to SAC07 do. An ELM's seventh
   * field names a CODE key, and a bare trailing '|' means none. Every REF01 element names the one
   * CODE|REF01 list.
   */
  def specLines: String =
    """
      |X|850|004010
      |
      |# Heading
      |
      |SEG|BEG|M|1
      |ELM|BEG01|M|ID|2|2|BEG01
      |ELM|BEG02|M|ID|2|2|BEG02
      |ELM|BEG03|M|AN|1|22|
      |ELM|BEG04|O|AN|1|30|
      |ELM|BEG05|M|DT|8|8|
      |ELM|BEG06|O|AN|1|30|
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
      |LOOP|SAC|O|25|0
      |ELM|SAC01|M|ID|1|1|SAC01
      |ELM|SAC02|O|ID|4|4|
      |ELM|SAC03|O|ID|2|2|
      |ELM|SAC04|O|AN|1|10|
      |ELM|SAC05|O|N2|1|15|
      |ELM|SAC06|O|ID|1|1|
      |ELM|SAC07|O|R|1|6|
      |  SEG|CUR|O|1
      |  ELM|CUR01|M|ID|2|3|
      |  ELM|CUR02|M|ID|3|3|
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
      |
      |SEG|DTM|O|10
      |ELM|DTM01|M|ID|3|3|
      |ELM|DTM02|O|DT|8|8|
      |ELM|DTM03|O|TM|4|8|
      |
      |SEG|TD5|O|12
      |ELM|TD501|O|ID|1|2|
      |ELM|TD502|O|ID|1|2|
      |ELM|TD503|O|AN|2|80|
      |ELM|TD504|O|ID|1|2|
      |ELM|TD505|O|AN|1|35|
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
      |LOOP|PO1|M|100000|1
      |ELM|PO101|O|AN|1|20|
      |ELM|PO102|O|R|1|15|
      |ELM|PO103|O|ID|2|2|
      |ELM|PO104|O|R|1|17|
      |ELM|PO105|O|ID|2|2|
      |ELM|PO106|O|ID|2|2|
      |ELM|PO107|O|AN|1|48|
      |ELM|PO108|O|ID|2|2|
      |ELM|PO109|O|AN|1|48|
      |ELM|PO110|O|ID|2|2|
      |ELM|PO111|O|AN|1|48|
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
      |  SEG|TD5|O|12
      |  ELM|TD501|O|ID|1|2|
      |  ELM|TD502|O|ID|1|2|
      |  ELM|TD503|O|AN|2|80|
      |  ELM|TD504|O|ID|1|2|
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
      |CODE|BEG01|00,01,05,06,07
      |CODE|BEG02|BK,DS,KN,NE,RL,SA
      |CODE|REF01|CT,DP,IA,PD,VN
      |CODE|N101|BT,BY,SF,ST,SU,VN
      |CODE|PID01|F,S,X
      |CODE|SAC01|A,C,N
      |""".stripMargin
