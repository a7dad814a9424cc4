/*
 * Lists, per X12 transaction-set id, the segment ids allowed as children of an "N1" block,
 * returning Nil for unlisted ids.
 */
package co.pelnolix.x12
package parser
package segments

object N1_Parser extends BlockSegmentParser:
  def segmentId = "N1"
  def allowedChildren( docType:String ):List[String] =
    // Only 810 and 945 allow N2; 850 and 875 add REF and DTM to N3, N4 and PER; 864, 876, 880 and
    // 940 share the same three-segment list with 855.
    docType match 
      case "810" => {
        List("N2","N3","N4","REF","PER")
      }
      case "850" => {
        List("N3","N4","REF","PER","DTM")
      }
      case "855" => {
        List("N3","N4","PER")
      }
      case "864" => {
        List("N3","N4","PER")
      }
      case "875" => {
        List("N3","N4","PER","REF","DTM")
      }
      case "876" => {
        List("N3","N4","PER")
      }
      case "880" => {
        List("N3","N4","PER")
      }
      case "940" => {
        List("N3","N4","PER")
      }
      case "945" =>  {
        List("N2","N3","N4","REF","PER")
      }
      case _ => Nil
