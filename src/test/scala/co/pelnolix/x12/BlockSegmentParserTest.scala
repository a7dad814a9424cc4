/*
 * Checks how SegmentParserRegistry picks a parser for each segment id, and how the N1 block parser
 * gathers the segments after it depending on the transaction set. Each test tokenizes raw segment
 * text with the default delimiters, asks the registry for a parser and parses against a set id. It
 * then checks the returned segment and the tokens left over. A child is taken only while it is
 * allowed and in order; the first one that is not ends the block and stays in the remainder.
 */
package co.pelnolix.x12

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import model.X12Types.X12_ST
import parser.{SegmentParserRegistry, SingleSegmentParser, X12Tokenizer}
import parser.model.{BlockParsedSegment, SingleParsedSegment}

class BlockSegmentParserTest:

  /**
   * Turns the tokenizer output into a List, so the leftover tokens from parse can be compared with
   * List values below.
   */
  private def tokens(raw: String) = X12Tokenizer.tokenize(X12_ST(raw), X12Tokenizer.Delimiters.default).toList

  @Test def n1In810TakesItsChildrenAndStopsAtIT1(): Unit =
    val toks = tokens("N1*ST*ACME~N2*DOCK 4~N3*1 MAIN ST~N4*SPRINGFIELD*IL*62701~REF*DP*12~PER*IC*JO~IT1*1*2*EA*3.5~")
    // toOption.get throws, and so fails the test, if parse returned a Left; on success it gives
    // the parsed segment and the unconsumed tokens.
    val (seg, rest) = SegmentParserRegistry.forId("N1").parse("810", toks).toOption.get
    val block = seg.asInstanceOf[BlockParsedSegment]
    assertEquals(Vector("N2", "N3", "N4", "REF", "PER"), block.children.map(_.id))
    assertEquals(Some("ST"), block.fields.get("N101"))
    // IT1 is not a child of N1 in 810, so it ends the block and is left for the caller.
    assertEquals(List("IT1"), rest.map(_.segmentId))

  @Test def childrenOutOfOrderOrUnknownEndTheBlock(): Unit =
    // 850 allows no N2 under N1, and an N3 after N4 goes back in the order.
    val (in850, rest850) = SegmentParserRegistry.forId("N1").parse("850", tokens("N1*BY*X~N2*Y~")).toOption.get
    assertEquals(Vector.empty, in850.asInstanceOf[BlockParsedSegment].children)
    assertEquals(List("N2"), rest850.map(_.segmentId))
    // Two N4s in a row are both taken, so a repeated child keeps the block open; the N3 after them
    // would step back in the order, so it is left over.
    val (seg, rest) = SegmentParserRegistry.forId("N1").parse("810", tokens("N1*ST*X~N4*A~N4*B~N3*C~")).toOption.get
    assertEquals(Vector("N4", "N4"), seg.asInstanceOf[BlockParsedSegment].children.map(_.id))
    assertEquals(List("N3"), rest.map(_.segmentId))

  @Test def unregisteredIdsParseAsSingleSegments(): Unit =
    assertEquals(SingleSegmentParser("BIG"), SegmentParserRegistry.forId("BIG"))
    val (seg, _) = SegmentParserRegistry.forId("BIG").parse("810", tokens("BIG*20240101*INV1~")).toOption.get
    assertTrue(seg.isInstanceOf[SingleParsedSegment])
    // With no tokens at all, the N1 parser returns a Left instead of an empty block.
    assertTrue(SegmentParserRegistry.forId("N1").parse("810", Nil).isLeft)
    // 997 has two struct entries, in this order; 810 has none, even though N1 still parses as a
    // block for 810.
    assertEquals(List("TransactionAck", "SegmentError"), SegmentParserRegistry.structsIn("997").map(_.id))
    assertEquals(Nil, SegmentParserRegistry.structsIn("810"))
