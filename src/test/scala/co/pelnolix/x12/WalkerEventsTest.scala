/*
 * Runs the navigation walker over an 820 remittance against the canonical 820 spec and checks the
 * events it emits and how they render. It also checks what the two expander passes add: value
 * checks run first, then presence checks on their output.
 */
package co.pelnolix.x12

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import model.*
import co.pelnolix.x12.spec.CanonicalRegistry
import validator.*
import validator.model.*

class WalkerEventsTest:

  /**
   * Swaps the remittance's TRN segment for the given body and digs down to the first transaction's
   * segment tree. The casts throw if the document does not parse as valid.
   */
  private def tree(body: String) =
    val doc = X12Parser.parseIRDoc(IRDocTest.interchange(IRDocTest.remittance.replace("TRN*1*12345~", body)))
    doc.asInstanceOf[ValidIRDoc].interchange.groups.head.asInstanceOf[ValidGroup].transactions.head.asInstanceOf[ValidTransaction].segments

  @Test def walkerEventsAreExpandedAndPrinted(): Unit =
    val spec   = CanonicalRegistry.require("820", "004010").spec
    val events = NavWalker.traverse(tree("TRN*1*12345~"), spec)
    val lines  = events.map(NavEventPrinter.render)
    assertTrue(lines.contains("MATCH    /<ROOT>(0) spec=BPR[0] doc=BPR[0]"), lines.mkString("\n"))
    assertTrue(lines.contains("MATCH    /<ROOT>(0)/ENT(0) spec=RMR[0] doc=RMR[0]"), lines.mkString("\n"))
    assertFalse(events.exists(e => e.isInstanceOf[UnexpectedNode] || e.isInstanceOf[ElementInvalid]))

    // TRN01 with a code outside its list, and TRN without its mandatory TRN02.
    val bad = NavWalker.traverse(tree("TRN*9~"), spec)
    val byValue = ElementValueExpander.expand(bad, spec)
    assertEquals(Vector(ElementSyntaxError.InvalidCodeValue), byValue.collect { case e: ElementInvalid => e.error })
    // The presence pass takes the value pass's events as input and reports TRN02, index 2, as
    // missing.
    val byPresence = ElementEventExpander.expand(byValue)
    assertEquals(Vector(("TRN", 2)), byPresence.collect { case ElementMissing(_, seg, idx, _, _) => (seg, idx) })
    assertTrue(byPresence.map(NavEventPrinter.render).exists(_.contains("TRN")))
    // A segment the spec does not know is unexpected.
    assertTrue(NavWalker.traverse(tree("TRN*1*1~ZZZ*1~"), spec).exists(_.isInstanceOf[UnexpectedNode]))
