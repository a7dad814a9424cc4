/*
 * Runs six sample transaction bodies (810, 820, 850, 855, 856, 860) through the whole parse and
 * validation path under both 004010 and 005010. It also checks how CanonicalRegistry resolves a
 * set and version to a canonical spec. Each sample is wrapped in a one-transaction GS..GE group,
 * tokenized, and parsed by GSParser into a LogicalNode tree plus the collector's ST
 * acknowledgement summary. The tree's loop outline is compared with an expected string. The same
 * tree is then walked against the canonical spec through NavWalker, the two expanders and an
 * EventPipeline, which must report no diagnostics.
 */
package co.pelnolix.x12

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import model.{LogicalNode, StAckSummary, ValidGroup, ValidTransaction}
import model.X12Types.X12_ST
import parser.{GSParser, ValidationCollector, X12Tokenizer}
import spec.*
import validator.*

class CanonicalSpecsTest:

  // (set, GS01, segments between ST and SE, the loops the parse must build)
  private val samples = Vector(
    ("810", "IN", """BIG*20240315*INV10045*20240301*PO55012***DI~CUR*SE*USD~REF*DP*042~REF*IA*88231~
      |PER*AR*JANE ROE*TE*5555551234~N1*RE*ACME SUPPLY CO*92*SUP01~N3*100 INDUSTRIAL WAY~N4*DAYTON*OH*45402~
      |N1*ST*BIG BOX STORE 42*92*0042~N3*42 COMMERCE DR~N4*SPRINGFIELD*IL*62701~ITD*01*3*2**10**30~
      |DTM*011*20240314~FOB*PP~IT1*1*24*EA*9.5**UP*012345678905*VP*WID-100~PID*F****BLUE WIDGET~
      |IT1*2*12*EA*14.25**UP*012345678912*VP*WID-200~PID*F****RED WIDGET~TDS*41400~CAD*U***UPSN*UPS GROUND~
      |SAC*C*D240***1500~CTT*2~""", "N1 N1 IT1(PID) IT1(PID) SAC"),
    ("820", "RA", """BPR*C*1250.75*C*CHK************20240320~TRN*1*0007731*1234567890~DTM*097*20240318~
      |N1*PR*BIG BOX STORES*92*0001~N1*PE*ACME SUPPLY CO*92*SUP01~N3*100 INDUSTRIAL WAY~N4*DAYTON*OH*45402~
      |ENT*1~RMR*IV*INV10045**414*414~DTM*003*20240315~RMR*IV*INV10046**836.75*836.75~""",
      "N1 N1 ENT(RMR RMR)"),
    ("850", "PO", """BEG*00*SA*PO55012**20240301~CUR*BY*USD~REF*DP*042~PER*BD*JOHN DOE*TE*5555550100~FOB*PP~
      |SAC*C*D240***1500~ITD*01*3*2**10**30~DTM*002*20240320~TD5*B*2*UPSN*U~N1*BY*BIG BOX STORES*92*0001~
      |N1*ST*BIG BOX STORE 42*92*0042~N3*42 COMMERCE DR~N4*SPRINGFIELD*IL*62701~
      |PO1*1*24*EA*9.5*PE*UP*012345678905*VP*WID-100~PID*F****BLUE WIDGET~
      |PO1*2*12*EA*14.25*PE*UP*012345678912*VP*WID-200~PID*F****RED WIDGET~DTM*002*20240322~
      |N1*ST*BIG BOX STORE 7*92*0007~N3*7 MARKET ST~N4*PEORIA*IL*61602~CTT*2~""",
      "SAC N1 N1 PO1(PID) PO1(PID N1)"),
    ("855", "PR", """BAK*00*AC*PO55012*20240301*****20240302~REF*VN*SO98765~DTM*017*20240320~
      |N1*ST*BIG BOX STORE 42*92*0042~N1*SU*ACME SUPPLY CO*92*SUP01~
      |PO1*1*24*EA*9.5*PE*UP*012345678905*VP*WID-100~PID*F****BLUE WIDGET~ACK*IA*24*EA*068*20240318~
      |PO1*2*12*EA*14.25*PE*UP*012345678912*VP*WID-200~PID*F****RED WIDGET~ACK*IB*12*EA*068*20240401~
      |CTT*2~""", "N1 N1 PO1(PID) PO1(PID)"),
    ("856", "SH", """BSN*00*SHP12345*20240315*1430*0001~DTM*011*20240315*1400~HL*1**S~TD1*CTN25*4****G*120*LB~
      |TD5*B*2*UPSN*U~REF*BM*BOL884412~DTM*011*20240315~N1*SF*ACME SUPPLY CO*92*SUP01~
      |N1*ST*BIG BOX STORE 42*92*0042~N3*42 COMMERCE DR~N4*SPRINGFIELD*IL*62701~HL*2*1*O~
      |PRF*PO55012***20240301~HL*3*2*I~LIN**UP*012345678905*VP*WID-100~SN1**24*EA~PID*F****BLUE WIDGET~
      |HL*4*2*I~LIN**UP*012345678912*VP*WID-200~SN1**12*EA~CTT*4~""", "HL(HL(HL HL))"),
    ("860", "PC", """BCH*04*SA*PO55012**1*20240301~REF*DP*042~DTM*002*20240325~N1*BY*BIG BOX STORES*92*0001~
      |N1*ST*BIG BOX STORE 42*92*0042~POC*1*QI*36*36*EA*9.5*PE*UP*012345678905*VP*WID-100~
      |PID*F****BLUE WIDGET~POC*2*PC**12*EA*13.75*PE*UP*012345678912*VP*WID-200~CTT*2~""",
      "N1 N1 POC(PID) POC")
  )

  /**
   * Every sample runs under each of these versions, so the same body text must satisfy both specs.
   */
  private val versions = Vector("004010", "005010")

  // Parses the sample as the only transaction of a GS..GE group of the given version.
  private def parse(set: String, fid: String, body: String, version: String): (LogicalNode, StAckSummary) =
    // stripMargin drops the leading pipes of the multi-line literals, and removing newlines joins
    // the lines into one segment stream; a literal may therefore break its lines anywhere.
    val segs = body.stripMargin.replace("\n", "")
    // SE01 counts ST and SE as well as the body. split drops the trailing empty piece, so it gives
    // one piece per body segment: the 820 body has 11 segments, so count is 13.
    val count = segs.split('~').length + 2
    // Group and transaction control numbers are fixed at 1 and 0001 to match the GE and SE
    // trailers, and GS08 carries the version under test.
    val text = s"GS*$fid*SENDER*RECEIVER*20240315*1200*1*X*$version~ST*$set*0001~$segs~SE*$count*0001~GE*1*1~"
    val vc = new ValidationCollector()
    val tokens = X12Tokenizer.tokenize(X12_ST(text), X12Tokenizer.Delimiters.default).toList
    // parseGroups records its findings into vc, so the summary returned below is read only after
    // parsing has finished.
    val (groups, _) = GSParser.parseGroups(tokens, vc)
    // The casts throw ClassCastException, failing the test, if the group or the transaction came
    // back invalid.
    val txn = groups.head.asInstanceOf[ValidGroup].transactions.head.asInstanceOf[ValidTransaction]
    (txn.segments, vc.toSummary.functionalGroups.head.transactions.head)

  /**
   * Keeps only the LogicalNode children, as a space-separated outline with each loop's own loops
   * in parentheses. Plain segments are dropped, so the 856 sample's four HL levels print as
   * HL(HL(HL HL)).
   */
  private def loops(n: LogicalNode): String =
    n.children.collect { case l: LogicalNode =>
      val inner = loops(l)
      if inner.isEmpty then l.id else s"${l.id}($inner)"
    }.mkString(" ")

  /**
   * Checks structure and acceptance together: the outline must match, and the ST summary must be
   * accepted with no findings; each message names the set and version that failed.
   */
  @Test def eachSampleParsesIntoTheLoopsOfItsSpec(): Unit =
    for (set, fid, body, expected) <- samples; version <- versions do
      val (tree, st) = parse(set, fid, body, version)
      assertEquals(expected, loops(tree), s"$set $version")
      assertTrue(st.accepted && st.findings.isEmpty, s"$set $version: ${st.findings}")

  @Test def eachSampleWalksItsSpecWithoutDiagnostics(): Unit =
    for (set, fid, body, _) <- samples; version <- versions do
      // require returns the spec registered for the pair; the next assertion checks that the
      // spec's own set id and major version agree with the request.
      val canonical = CanonicalRegistry.require(set, version)
      val spec = canonical.spec
      assertEquals((set, version), (spec.transactionSetId, spec.version.toMajor))
      val (tree, _) = parse(set, fid, body, version)
      // NavWalker output is expanded first by ElementValueExpander and then by
      // ElementEventExpander, both against the same spec, before the validators see the events.
      val events = ElementEventExpander.expand(ElementValueExpander.expand(NavWalker.traverse(tree, spec), spec))
      // The pipeline starts from an empty, not-rejected summary for control number 0001, the ST
      // that parse builds.
      val initial = StAckSummary(set, "0001", Vector.empty, Vector.empty, gsRejected = false)
      // Validators run in the order given, StructuralValidator before ElementValidator.
      val result = EventPipeline(Vector(StructuralValidator, ElementValidator)).run(events, initial)
      assertEquals(Vector.empty, result.diagnostics, s"$set $version")

  @Test def registryResolvesExactThenFallbackAugmentsAndRejectsUnknownSets(): Unit =
    val specs = Vector(ST810_4010, ST810_5010, ST820_4010, ST820_5010, ST850_4010, ST850_5010,
      ST855_4010, ST855_5010, ST856_4010, ST856_5010, ST860_4010, ST860_5010)
    // Every registered set and version pair resolves to its own spec, tagged Exact.
    specs.foreach(s => assertEquals((s, Exact), CanonicalRegistry.getBestEffort(s.transactionSetId, s.version)))
    // require still resolves a version that has no registered spec: 860 at 003050 lands on the
    // 5010 spec.
    assertSame(ST860_5010, CanonicalRegistry.require("860", "003050"))
    // getBestEffort reports when it had to fall back: 850 at 004030 falls back to the 5010 spec.
    assertEquals((ST850_5010, Fallback), CanonicalRegistry.getBestEffort("850", "004030"))
    // augment adds an exact entry for the pair, after which the same lookup is Exact and returns
    // the 4010 spec; CanonicalRegistry is an object, so the entry stays for any later lookup of
    // this pair.
    CanonicalRegistry.augment(Map(("850", "004030") -> ST850_4010))
    assertEquals((ST850_4010, Exact), CanonicalRegistry.getBestEffort("850", "004030"))
    // An unknown set makes require throw MissingCanonicalSpec, which is equal to one built from
    // the same set and version.
    val missing = assertThrows(classOf[MissingCanonicalSpec], () => CanonicalRegistry.require("999", "004010"))
    assertEquals(MissingCanonicalSpec("999", "004010"), missing)
