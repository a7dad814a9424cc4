/*
 * Maps an X12 transaction-set id to the segment ids tied to the "HL" segment: one set per id from
 * validHLSegments and a second, smaller set from stopHLSegments. Both return an empty set for
 * unlisted ids, and HL itself declares no allowed children.
 */
package co.pelnolix.x12
package parser
package segments

object HL_Parser extends HLSegmentParser:
  def segmentId = "HL"
  /**
   * Returns Nil whatever docType is passed, so HL lists no children here and relies on the two
   * sets below.
   */
  def allowedChildren( docType:String ):List[String] = Nil

  // Define which segments are valid for each doc type.
  def validHLSegments( docId:String ):Set[String] = 
    // Matching is by exact string, so an id such as "850" or " 856" falls to the empty set; 945
    // differs from 940 by also listing AMT and GF.
    docId match
      case "856" => Set("HL","LIN","SN1","PID","MEA","PO4","SLN","DTM","REF","MAN","PAL","PKG","TD1","TD3","TD5","TD4","TD2","CAD","FOB","N1","N2","N3","N4","AMT","LH1","LH2","LH3","G62","G69","PWK","QTY","PER","SAC","CUR","GF","LM","LQ")
      case "940" => Set("HL","LIN","SN1","SLN","PID","MEA","PO4","DTM","REF","QTY","N1","N2","N3","N4","TD1","TD3","TD5","TD4","TD2","MAN","PAL","PKG","PER","G62","G69","PWK","SAC","CUR","LM","LQ")
      case "945" => Set("HL","LIN","SN1","SLN","PID","MEA","PO4","DTM","REF","QTY","N1","N2","N3","N4","TD1","TD3","TD5","TD4","TD2","MAN","PAL","PKG","AMT","PER","G62","G69","PWK","SAC","CUR","LM","LQ","GF")
      case _ => Set.empty[String]

  def stopHLSegments( docId:String ):Set[String] = 
    // "940" yields only SE, while "856" and "945" also include CTT.
    docId match
      case "856" => Set("CTT","SE")
      case "940" => Set("SE")
      case "945" => Set("CTT","SE")
      case _ => Set.empty[String]
