/*
 * Describes the 856 transaction set at version 004010 in the packed line format: BSN and DTM form
 * the heading, a single NLOOP on HL carries every detail segment, and CTT forms the summary. The
 * NLOOP line's sixth field, HL03, becomes the loop's nesting key, and HL03 also names the code
 * list I, O, P, S, T. HL01 to HL04 follow the NLOOP line before any SEG, so they are the loop's
 * own elements. ST856_5010 copies this text with only the header rewritten.
 */
package co.pelnolix.x12
package spec

import model.CanonicalSpec

/**
 * N1, PID and SAC are plain SEG lines here, not LOOPs. As a result, N2, N3 and N4 follow N1 as
 * siblings in the HL body rather than as its children.
 */
object ST856_4010 extends CanonicalSpec:
  /**
   * Matches the second field of the X|856|004010 header line.
   */
  def transactionSetId: String = "856"
  /**
   * Must stay equal to the header's third field, because ST856_5010 replaces the exact text
   * X|856|004010.
   */
  def version: String          = "004010"
  /**
   * The parser nests HL levels by HL01/HL02 but builds no loops inside a level, so the segments of
   * every level (shipment, order, tare, pack, item) stand as plain segments of the one HL body.
   */
  def specLines: String =
    """
      |X|856|004010
      |
      |# Heading
      |
      |SEG|BSN|M|1
      |ELM|BSN01|M|ID|2|2|BSN01
      |ELM|BSN02|M|AN|2|30|
      |ELM|BSN03|M|DT|8|8|
      |ELM|BSN04|M|TM|4|8|
      |ELM|BSN05|O|ID|4|4|BSN05
      |
      |SEG|DTM|O|10
      |ELM|DTM01|M|ID|3|3|
      |ELM|DTM02|O|DT|8|8|
      |ELM|DTM03|O|TM|4|8|
      |
      |# Detail
      |
      |NLOOP|HL|M|200000|1|HL03
      |ELM|HL01|M|AN|1|12|
      |ELM|HL02|O|AN|1|12|
      |ELM|HL03|M|ID|1|2|HL03
      |ELM|HL04|O|ID|1|1|
      |  SEG|LIN|O|1
      |  ELM|LIN01|O|AN|1|20|
      |  ELM|LIN02|M|ID|2|2|
      |  ELM|LIN03|M|AN|1|48|
      |  ELM|LIN04|O|ID|2|2|
      |  ELM|LIN05|O|AN|1|48|
      |  ELM|LIN06|O|ID|2|2|
      |  ELM|LIN07|O|AN|1|48|
      |
      |  SEG|SN1|O|1
      |  ELM|SN101|O|AN|1|20|
      |  ELM|SN102|M|R|1|10|
      |  ELM|SN103|M|ID|2|2|
      |  ELM|SN104|O|R|1|15|
      |  ELM|SN105|O|R|1|15|
      |  ELM|SN106|O|ID|2|2|
      |
      |  SEG|PRF|O|1
      |  ELM|PRF01|M|AN|1|22|
      |  ELM|PRF02|O|AN|1|30|
      |  ELM|PRF03|O|AN|1|8|
      |  ELM|PRF04|O|DT|8|8|
      |
      |  SEG|PO4|O|1
      |  ELM|PO401|O|N0|1|6|
      |  ELM|PO402|O|R|1|8|
      |  ELM|PO403|O|ID|2|2|
      |
      |  SEG|PID|O|200
      |  ELM|PID01|M|ID|1|1|PID01
      |  ELM|PID02|O|ID|2|3|
      |  ELM|PID03|O|ID|2|2|
      |  ELM|PID04|O|AN|1|12|
      |  ELM|PID05|O|AN|1|80|
      |
      |  SEG|MEA|O|40
      |  ELM|MEA01|O|ID|2|2|
      |  ELM|MEA02|O|ID|1|3|
      |  ELM|MEA03|O|R|1|20|
      |
      |  SEG|TD1|O|20
      |  ELM|TD101|O|AN|3|5|
      |  ELM|TD102|O|N0|1|7|
      |  ELM|TD103|O|ID|1|1|
      |  ELM|TD104|O|ID|2|3|
      |  ELM|TD105|O|AN|1|50|
      |  ELM|TD106|O|ID|1|2|
      |  ELM|TD107|O|R|1|10|
      |  ELM|TD108|O|ID|2|2|
      |
      |  SEG|TD5|O|12
      |  ELM|TD501|O|ID|1|2|
      |  ELM|TD502|O|ID|1|2|
      |  ELM|TD503|O|AN|2|80|
      |  ELM|TD504|O|ID|1|2|
      |  ELM|TD505|O|AN|1|35|
      |
      |  SEG|TD3|O|12
      |  ELM|TD301|O|ID|2|2|
      |  ELM|TD302|O|AN|1|4|
      |  ELM|TD303|O|AN|1|10|
      |
      |  SEG|REF|O|999
      |  ELM|REF01|M|ID|2|3|REF01
      |  ELM|REF02|O|AN|1|30|
      |  ELM|REF03|O|AN|1|80|
      |
      |  SEG|PER|O|3
      |  ELM|PER01|M|ID|2|2|
      |  ELM|PER02|O|AN|1|60|
      |  ELM|PER03|O|ID|2|2|
      |  ELM|PER04|O|AN|1|80|
      |
      |  SEG|MAN|O|999
      |  ELM|MAN01|M|ID|1|2|
      |  ELM|MAN02|M|AN|1|48|
      |  ELM|MAN03|O|AN|1|48|
      |
      |  SEG|DTM|O|10
      |  ELM|DTM01|M|ID|3|3|
      |  ELM|DTM02|O|DT|8|8|
      |  ELM|DTM03|O|TM|4|8|
      |
      |  SEG|FOB|O|1
      |  ELM|FOB01|M|ID|2|2|
      |  ELM|FOB02|O|ID|2|2|
      |  ELM|FOB03|O|AN|1|80|
      |
      |  SEG|N1|O|200
      |  ELM|N101|M|ID|2|3|N101
      |  ELM|N102|O|AN|1|60|
      |  ELM|N103|O|ID|1|2|
      |  ELM|N104|O|AN|2|80|
      |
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
      |  SEG|CUR|O|1
      |  ELM|CUR01|M|ID|2|3|
      |  ELM|CUR02|M|ID|3|3|
      |
      |  SEG|SAC|O|25
      |  ELM|SAC01|M|ID|1|1|
      |  ELM|SAC02|O|ID|4|4|
      |  ELM|SAC03|O|ID|2|2|
      |  ELM|SAC04|O|AN|1|10|
      |  ELM|SAC05|O|N2|1|15|
      |END
      |
      |# Summary
      |
      |SEG|CTT|O|1
      |ELM|CTT01|M|N0|1|6|
      |ELM|CTT02|O|R|1|10|
      |
      |CODE|BSN01|00,01,05,06,07
      |CODE|BSN05|0001,0002,0004
      |CODE|HL03|I,O,P,S,T
      |CODE|REF01|BM,CN,IA,PK,VN
      |CODE|N101|BT,BY,SF,ST,SU,VN
      |CODE|PID01|F,S,X
      |""".stripMargin
