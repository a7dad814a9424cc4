/*
 * Lists, per X12 transaction-set id, the segment ids allowed as children of an "IT1" block; list
 * order is kept as written.
 */
package co.pelnolix.x12
package parser
package segments

object IT1_Parser extends BlockSegmentParser:
  def segmentId = "IT1"
  def allowedChildren( docType:String ):List[String] =
    // Only 810, 850, 855, 875 and 880 have lists; any other id, such as "856", returns Nil. ACK
    // appears only for 855.
    docType match
      case "810" => {
        List("PID","MEA","SAC","REF","DTM","CTP","PO4","TXI","SLN","SDQ")
      }
      case "850" => {
        List("PID","PO4","MEA","CTP","SAC","TXI","REF","DTM","SLN")
      }
      case "855" => {
        List("PID","PO4","ACK","SAC","DTM","REF")
      }
      case "875" => {
        List("PID","PO4","MEA","CTP","SAC","TXI","REF","DTM")
      }
      case "880" => {
        List("PID","PO4","MEA","SLN","SAC","TXI")
      }
      case _ => Nil
