/*
 * Queries the node tree of the 856 sample that TransactionValidationTest produces, first with the
 * NodeNav helpers and then with the NodeCursorDSL cursor. NodeNav finds loops by id and HL role,
 * segments by id or by a field value, and fields either on one node or depth-first. The cursor
 * chains child selections and returns field values as an Option of a Vector, which is None when
 * the cursor is empty.
 */
package co.pelnolix.x12

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import model.*
import NodeCursorDSL.*
import TransactionValidationTest.{run, ship856, spec856}

class NodeQueryTest:

  /**
   * run validates the sample against spec856, and get fails the test if no transaction came out.
   */
  private val root = run(spec856, ship856*).transaction.get.segments

  @Test def nodeNavFindsSegmentsLoopsByRoleAndFields(): Unit =
    // Only the two HL loops with the Item role are returned, in document order.
    assertEquals(Vector("3", "4"), NodeNav.findLogical(root, "HL", Some(HLRole.Item)).flatMap(_.field("HL01")))
    assertEquals(4, NodeNav.findLogical(root, "HL").size)
    assertEquals(Vector.empty, NodeNav.findLogical(root, "HL", Some(HLRole.Pack)))
    assertEquals(Vector("W1", "W2"), NodeNav.findSegments(root, "LIN").flatMap(_.field("LIN03")))
    assertEquals(Some("UPSN"), NodeNav.findFirstSegment(root, "TD5").flatMap(NodeNav.findFirstField(_, "TD503")))
    val ship = NodeNav.directLogical(root).head
    // A loop's own field comes before its children's.
    assertEquals((Some("S"), Some("W1")), (NodeNav.findFirstFieldDeep(ship, "HL03"), NodeNav.findFirstFieldDeep(ship, "LIN03")))
    val order = NodeNav.directLogical(ship).head
    assertEquals(Some("4"), NodeNav.findSegmentWhere(order, "HL", "HL01", "4").flatMap(_.field("HL01")))
    assertEquals(2, NodeNav.findSegmentsWhere(order, "HL", "HL03", "I").size)
    // Only direct children are searched.
    assertEquals(None, NodeNav.findSegmentWhere(root, "LIN", "LIN03", "W1"))
    // The first SN1 whose SN102 is 3 sits at meta.position 11.
    assertEquals(Some(11), NodeNav.findSegmentBy(root, "SN1")(_.field("SN102").contains("3")).map(_.meta.position))

  @Test def cursorDslWalksChildrenAndReadsFields(): Unit =
    // Each segments("HL") step goes one HL level down, so three steps reach the item level.
    val items = root.nav.segments("HL").segments("HL").segments("HL")
    assertEquals(Some(Vector(Some("3"), Some("4"))), items.field("HL01"))
    assertEquals(Some(Vector(Some("W2"))), items.segmentsWhere("LIN", "LIN03", "W2").field("LIN03"))
    // where filters the children with a predicate; the vector keeps one entry per match, in order.
    assertEquals(Some(Vector(Some("5"), Some("3"))), items.children.where(_.id == "SN1").field("SN102"))
    // selectFields returns one Option per requested name, None where the segment lacks that
    // element.
    assertEquals(Some(Vector(Some("VP"), None)), items.children.first.selectFields("LIN02", "LIN09"))
    // An empty cursor has no field vector at all.
    assertEquals(None, items.segments("TD5").field("TD503"))
    // first on an empty cursor stays empty, so it also yields None.
    assertEquals(None, items.segments("TD5").first.field("TD503"))
