package co.pelnolix.x12
package parser

// Descriptor for X12 nested repeating loops like the 876 POC loop
case class StructSpec(
  id: String,
  startSegments: Vector[String],   // e.g. Vector("POC")  — which segments open this loop
  allowedChildren: Vector[String]  // segments allowed inside, e.g. Vector("PID","CTP","SAC",…)
)

/**
 * Keys come from each parser's own segmentId; if two share one, toMap keeps the last.
 */
object SegmentParserRegistry:
  // central registry of SegmentParser keyed by segment id
  val registry: Map[String, SegmentParser] = List(
    segments.HL_Parser.segmentId -> segments.HL_Parser,
    segments.IT1_Parser.segmentId -> segments.IT1_Parser,
    segments.N1_Parser.segmentId -> segments.N1_Parser
  ).toMap

  // fallback to SingleSegmentParser if we don't have a custom one
  def forId(id: String): SegmentParser =
    // Unregistered ids never fail; each call builds a new SingleSegmentParser for that id.
    registry.getOrElse(id, SingleSegmentParser(id))

  // Structure definitions for each transaction document type
  def structsIn(docId: String): List[StructSpec] = docId match
    case "940" => List(
      StructSpec(
        id               = "Line",
        startSegments    = Vector("LX"),
        allowedChildren  = Vector("W01", "N9", "DTM", "REF", "G69", "W20", "W66")
      )
    )
    case "945" => List(
      StructSpec(
        id               = "Line",
        startSegments    = Vector("W12"),
        allowedChildren  = Vector("G69", "N9", "DTM", "REF", "W27", "MAN", "QTY")
      )
    )
    case "876" => List(
      StructSpec(
        id               = "Line",
        startSegments    = Vector("POC"),
        allowedChildren  = Vector("PID","PO4","MEA","CTP","SAC","TXI","REF","DTM")
      )
    )
    // In 997, AK2 and AK3 are each both a start segment and an allowed child, and AK3 also opens
    // its own SegmentError spec, so these specs overlap.
    case "997" => List(
      StructSpec(
        id               = "TransactionAck",
        startSegments    = Vector("AK2"),
        allowedChildren  = Vector("AK2","AK3","AK4","AK5")
      ),
      StructSpec(
        id               = "SegmentError",
        startSegments    = Vector("AK3"),
        allowedChildren  = Vector("AK3","AK4")
      )
    )
    // Any other document id gets no loop specs.
    case _    => Nil
