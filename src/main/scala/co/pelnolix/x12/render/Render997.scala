/*
 * Turns an acknowledgment summary into one or more X12 997 documents as strings, each wrapped in
 * ISA/GS/ST…SE/GE/IEA envelopes. `renderFull` first splits the summary into render units according
 * to the policy. It then either writes all units into a single interchange or writes one
 * interchange per unit. `renderSingle997` builds each document in a single StringBuilder, with
 * `renderST` writing the AK1–AK9 body. The control numbers come from the seed and from the
 * template ISA.
 */
package co.pelnolix.x12
package render

import model.*

object Render997:
  import AckPolicy.*

  def render(
      envelope: InterchangeEnvelope,
      ack: AckSummary,
      ackPolicy: AckPolicy = FullDocument,
    seed: ControlNumberSeed = ControlNumberSeed()
  ): Vector[String] =
    renderFull(envelope.toISA, ack, ackPolicy, seed)

  def renderFull(
      isaTemplate: ISA,
      ack: AckSummary,
      policy: AckPolicy,
      seed: ControlNumberSeed
    ): Vector[String] =
    // When `canAcknowledge` is false, this fails with IllegalArgumentException before any units
    // are built.
    require(ack.canAcknowledge, "Cannot render 997 for fatal AckSummary")
    val units        = splitAck(ack, policy)
    val gsControl    = formatControl(seed.gsStart, seed.padGS)
    val stControl    = formatControl(seed.stStart, seed.padST)
    policy match
      case FullDocument =>
        // FullDocument puts every unit in one interchange, under a single GS and a single ST.
        Vector(renderSingle997(isaTemplate, gsControl, stControl, units))
      case _     =>
        // Other policies give one interchange per unit. The ISA control number is the template's
        // value plus the unit index, padded to nine digits: a template of 100 with three units
        // gives 000000100, 000000101 and 000000102. Each document reuses the same GS and ST
        // control numbers.
        units.zipWithIndex.map { (unit, i) =>
          val baseCN   = isaTemplate.interchangeControlNumber.toLong
          val isaControl = formatControl(baseCN + i, 9)
          val isa = isaTemplate.copy(
            interchangeControlNumber = isaControl
          )
          renderSingle997(isa, gsControl, stControl, Vector(unit))
        }

  /**
   * Left-pads the number with zeros, so 42 at width 9 becomes "000000042". A pad of zero or less
   * returns the digits unchanged, and a number longer than the pad fails the require with
   * IllegalArgumentException.
   */
  private def formatControl(n: Long, pad: Int): String =
    if pad <= 0 then n.toString
    else
      val s = n.toString
      require(
        s.length <= pad,
        s"Control number $s exceeds pad width $pad"
      )
      s.reverse.padTo(pad, '0').reverse

  private def splitAck(
      ack: AckSummary,
      policy: AckPolicy
    ): Vector[AckRenderUnit] =
    policy match
      // FullDocument and PerFunctionalGroup build identical units, one per group; only
      // `renderFull` treats the two policies differently.
      case FullDocument        =>
        ack.functionalGroups.map { g =>
          AckRenderUnit(g, g.transactions)
        }
      case PerFunctionalGroup =>
        ack.functionalGroups.map { g =>
          AckRenderUnit(g, g.transactions)
        }
      // Builds one unit per transaction, with the group copy narrowed to that single ST. The copy
      // still carries the whole group's status and counts, so AK9 reports group-level totals.
      case PerTransaction      =>
        for
          g  <- ack.functionalGroups
          st <- g.transactions
        yield AckRenderUnit(
          g.copy(transactions = Vector(st)),
          Vector(st)
        )

  // ── Inner document builder (returns a String) ──────────────

  private def renderSingle997(
      isa: ISA,
      gsControlNumber: String,
      stControlNumber: String,
      units: Vector[AckRenderUnit]
    ): String =
    // Writes ISA, GS, the ST body, GE and IEA in that order. GE and IEA counts are fixed at 1
    // because exactly one ST and one GS are written.
    val sb = new StringBuilder
    RenderISA.render(isa, sb)

    renderGS(isa, gsControlNumber, sb)
    renderST(units, isa, stControlNumber, sb)
    renderGE(isa, 1, gsControlNumber, sb)
    renderIEA(isa, 1, sb)

    sb.toString

  private def renderST(
      units: Vector[AckRenderUnit],
      isa: ISA,
      stControlNumber: String,
      sb: StringBuilder
    ): Int =

    val e = isa.elementSep
    val t = isa.segmentTerminator
    // Counts every segment from ST onward, because SE must report the total number of segments,
    // including ST and SE themselves.
    var segmentCount = 0

    def seg(s: String): Unit =
      sb.append(s)
      segmentCount += 1

    seg(s"ST${e}997${e}$stControlNumber$t")

    units.foreach { unit =>
      val gs = unit.functionalGroup

      seg(
        s"AK1$e${gs.functionalId}$e${gs.groupControlNumber}$t"
      )

      unit.transactions.foreach { st =>
        seg(
          s"AK2$e${st.transactionSetId}$e${st.controlNumber}$t"
        )

        // Each segment with element errors opens an AK3 loop (AK304 8) holding its AK4s.
        val segmentsWithErrors = st.elementErrors.map(ee => (ee.segmentId, ee.segmentIndex)).distinct
        segmentsWithErrors.foreach { (segId, segIndex) =>
          // When `segmentIndex` is absent, the AK3 position element is left empty. The AK4s that
          // follow are those sharing both the segment id and the index.
          val segPos  = segIndex.map(_.toString).getOrElse("")
          seg(s"AK3$e$segId$e$segPos$e$e${SegmentSyntaxError.SegmentHasDataElementErrors.code}$t")
          st.elementErrors.filter(ee => ee.segmentId == segId && ee.segmentIndex == segIndex).foreach { ee =>
            val elemPos = ee.elementIndex.map(_.toString).getOrElse("")
            val elemRef = "" // element reference is left blank
            seg(
              s"AK4$e$elemPos$e$elemRef$e${ee.error.code}$t"
            )
          }
        }

        // Rejection takes precedence: a group reject or any transaction error yields Rejected even
        // when element errors also exist.
        val status =
          if st.gsRejected || st.transactionErrors.nonEmpty then
            AckStatus.Rejected
          else if st.elementErrors.nonEmpty then AckStatus.AcceptedWithErrors
          else AckStatus.Accepted

        seg(s"AK5$e${status.code}$t")
      }

      seg(
        s"AK9$e${gs.status.code}$e${gs.receivedCount}$e${gs.acceptedCount}$e${gs.rejectedCount}$t"
      )
    }

    // The +1 counts SE itself. For example, ST, AK1, AK2, AK5 and AK9 make 5 segments, so SE
    // reports 6.
    val seCount = segmentCount + 1
    sb.append(s"SE$e$seCount$e$stControlNumber$t")
    seCount

  private def renderGS(
      isa: ISA,
      groupControlNumber: String,
      sb: StringBuilder
    ): Unit =

    val e = isa.elementSep
    val t = isa.segmentTerminator
    // Converts the timestamp to UTC and formats it as yyyyMMdd and HHmm. A missing timestamp gives
    // space-filled placeholders of those same widths.
    val (date, time) = isa.interchangeDateTime.map { ts =>
      val z = ts.atZone(java.time.ZoneOffset.UTC)
      (
        z.toLocalDate.format(dateFmt),
        z.toLocalTime.format(timeFmt)
      )
    }
      .getOrElse(("        ", "    "))
    sb.append("GS").append(e)
    sb.append("FA").append(e)
    sb.append(isa.interchangeSenderId).append(e)
    sb.append(isa.interchangeReceiverId).append(e)
    sb.append(date).append(e)
    sb.append(time).append(e)
    sb.append(groupControlNumber).append(e)
    sb.append("X").append(e)
    // GS08 is copied unchanged from the ISA version field.
    sb.append(isa.interchangeControlVersion)
    sb.append(t)

  private def renderGE(
      isa: ISA,
      transactionCount: Int,
      groupControlNumber: String,
      sb: StringBuilder
    ): Unit =

    val e = isa.elementSep
    val t = isa.segmentTerminator
    sb.append("GE").append(e)
    sb.append(transactionCount).append(e)
    sb.append(groupControlNumber)
    sb.append(t)

  private def renderIEA(
      isa: ISA,
      groupCount: Int,
      sb: StringBuilder
    ): Unit =

    val e = isa.elementSep
    val t = isa.segmentTerminator
    sb.append("IEA").append(e)
    sb.append(groupCount).append(e)
    sb.append(isa.interchangeControlNumber)
    sb.append(t)

  private val dateFmt =
    java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd")
  private val timeFmt =
    java.time.format.DateTimeFormatter.ofPattern("HHmm")
