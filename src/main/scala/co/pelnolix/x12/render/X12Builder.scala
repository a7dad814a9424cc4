/*
 * Collects functional groups and their transactions in mutable state, then writes a whole
 * interchange as one string: ISA, then for each group GS, its transactions wrapped in ST/SE, GE,
 * and finally IEA. addGS must come before any addST, because transactions only go into the open
 * group, which stays open until the next addGS moves it to the closed list. toX12 reads the groups
 * without clearing them, so calling it again gives the same text. Every segment uses the element
 * separator and segment terminator held by the ISA.
 */
package co.pelnolix.x12
package render

import model.*

import java.time.{Instant, ZoneOffset}
import java.time.format.DateTimeFormatter

sealed abstract class RenderException(message: String)             extends RuntimeException(message)
final case class MissingFunctionalGroupException()                 extends RenderException("At least one GS must be added before toX12()")
final case class BuilderStateException(message: String)            extends RenderException(message)

/** Builds an X12 interchange from an ISA and a stream of transactions.
 *  Each addGS(...) opens a new group, closing any group that was open.
 *
 *  Direct use:
 *    X12Builder(isa)
 *      .addGS(...)
 *      .addST(renderable)
 *      .toX12()
 */
final case class X12Builder(isa: ISA):

  /**
   * These give an eight-digit date and a four-digit 24-hour time for the GS segment.
   */
  private val DateFmt = DateTimeFormatter.ofPattern("yyyyMMdd")
  private val TimeFmt = DateTimeFormatter.ofPattern("HHmm")

  // Mutable builder state
  private var closedGroups: Vector[GroupDraft] = Vector.empty
  /**
   * Only this group receives addST calls; groups in closedGroups are never changed again.
   */
  private var openGroup:    Option[GroupDraft]  = None

  def addGS(
    functionalId:          FunctionalId,
    appSender:             String,
    appReceiver:           String,
    controlNumber:         String,
    version:               X12Version,
    responsibleAgencyCode: String = "X"
  ): X12Builder =
    // The GS date and time come from the UTC clock when addGS runs, not when toX12 renders.
    val now  = Instant.now().atZone(ZoneOffset.UTC)
    val date = now.toLocalDate.format(DateFmt)
    val time = now.toLocalTime.format(TimeFmt)
    val gs   = GroupDraft(functionalId, appSender, appReceiver, date, time, controlNumber, version, responsibleAgencyCode, Vector.empty)
    openGroup match
      // Appending keeps output groups in the order addGS was called.
      case Some(g) => { closedGroups = closedGroups :+ g; openGroup = Some(gs) }
      case None    => openGroup = Some(gs)
    this

  def addST(st: RenderableST): X12Builder =
    openGroup match
      case None        => throw BuilderStateException("addGS(...) must be called before addST(...)")
      // GroupDraft is immutable, so the group is replaced by a copy with the transaction appended
      // in call order.
      case Some(g)     => openGroup = Some(g.copy(transactions = g.transactions :+ st))
    this

  def toX12(): String =
    // The open group is rendered last without being moved to closedGroups.
    val groups = closedGroups ++ openGroup.toVector
    if groups.isEmpty then throw MissingFunctionalGroupException()
    val sb = new StringBuilder
    RenderISA.render(isa, sb)
    groups.foreach { g =>
      renderSegment(SegmentRow("GS", Vector(g.functionalId.code, g.appSender, g.appReceiver,
                                            g.date, g.time, g.controlNumber,
                                            g.responsibleAgencyCode, g.version.major)), isa, sb)
      g.transactions.foreach { st =>
        renderTransaction(st, isa, sb)
      }
      // The GE count is this group's transactions, and its control number repeats the GS one.
      renderSegment(SegmentRow("GE", Vector(g.transactions.size.toString, g.controlNumber)), isa, sb)
    }
    // The count is groups rendered, e.g. two addGS calls give "2".
    renderSegment(SegmentRow("IEA", Vector(groups.size.toString, isa.interchangeControlNumber)), isa, sb)
    sb.toString

  // ---- Internal ------------------------------------------------------------

  private def renderTransaction(st: RenderableST, isa: ISA, sb: StringBuilder): Unit =
    renderSegment(SegmentRow("ST", Vector(st.transactionSetId, st.controlNumber)), isa, sb)
    st.bodySegments.foreach(renderSegment(_, isa, sb))
    // With 3 body segments, SE carries 5.
    val seCount = st.bodySegments.size + 2   // ST + SE
    renderSegment(SegmentRow("SE", Vector(seCount.toString, st.controlNumber)), isa, sb)

  private def renderSegment(row: SegmentRow, isa: ISA, sb: StringBuilder): Unit =
    sb.append(row.id)
    // A segment with no elements is written as its ID and terminator only, with no trailing
    // separator.
    if row.elements.nonEmpty then
      sb.append(isa.elementSep)
      sb.append(row.elements.mkString(isa.elementSep.toString))
    sb.append(isa.segmentTerminator)

final case class GroupDraft(
  functionalId:          FunctionalId,
  appSender:             String,
  appReceiver:           String,
  date:                  String,
  time:                  String,
  controlNumber:         String,
  version:               X12Version,
  responsibleAgencyCode: String,
  transactions:          Vector[RenderableST]
)
