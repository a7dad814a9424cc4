/*
 * Turns validator navigation events into one-line text records, each with a short tag, the loop
 * path and the ids and indices the event carries. render chooses the layout by event case; most
 * cases prefix the path built by renderLoopPath, while rule violations use LoopCtx.render instead.
 * renderAll joins the rendered lines. Nothing is stored between calls.
 */
package co.pelnolix.x12
package validator

import co.pelnolix.x12.validator.model.*

object NavEventPrinter:
  // Renders as "/loop(iter)[sel]/loop(iter) ", or "" for an empty path
  private def renderLoopPath(loopPath: Vector[LoopCtx]): String =
    // The empty check matters because mkString("/", "/", " ") on an empty vector would still yield
    // "/ ". For example, LoopCtx("2000", 1, Some("A")) then LoopCtx("2300", 0, None) gives
    // "/2000(1)[A]/2300(0) ".
    if loopPath.isEmpty then ""
    else loopPath.map {
      case LoopCtx(loopId, iteration, Some(sel)) => s"$loopId($iteration)[$sel]"
      case LoopCtx(loopId, iteration, None) => s"$loopId($iteration)"
    }.mkString("/", "/", " ")

  /**
   * Each case reads its indices from Options and splices the loop path straight before the first
   * key, so a non-empty path ends in the space that separates it from that key.
   */
  def render(e: NavEvent): String = e match
    case Matched(loopPath, spec, node, sIdx, dIdx) =>
      // A None index prints as empty brackets, "[]", rather than dropping the field.
      val s = sIdx.map(_.toString).getOrElse("")
      val d = dIdx.map(_.toString).getOrElse("")
      val lp = renderLoopPath(loopPath)
      // For example, an empty path, spec id "N1" with sIdx Some(3) and node id "N1" with dIdx None
      // gives "MATCH    spec=N1[3] doc=N1[]".
      s"MATCH    ${lp}spec=${spec.id}[$s] doc=${node.id}[$d]"
    case SkippedOptionalSpec(loopPath, spec, sIdx) =>
      val s = sIdx.map(_.toString).getOrElse("")
      val lp = renderLoopPath(loopPath)
      // Only a spec index is printed here, since this event carries no document node or document
      // index.
      s"SKIP     ${lp}optional spec=${spec.id}[$s]"
    case LoopEnter(loopPath, loopSpec, sIdx, dIdx) =>
      val s = sIdx.map(_.toString).getOrElse("")
      val d = dIdx.map(_.toString).getOrElse("")
      val lp = renderLoopPath(loopPath)
      // Loop enter and exit label both indices as specIdx and docIdx instead of attaching them to
      // the ids.
      s"ENTER    ${lp}loop=${loopSpec.id} specIdx=[$s] docIdx=[$d]"
    case LoopExit(loopPath, loopSpec, sIdx, dIdx) =>
      val s = sIdx.map(_.toString).getOrElse("")
      val d = dIdx.map(_.toString).getOrElse("")
      val lp = renderLoopPath(loopPath)
      s"EXIT    ${lp}loop=${loopSpec.id} specIdx=[$s] docIdx=[$d]"
    case MissingSpec(loopPath, spec, sIdx) =>
      val s = sIdx.map(_.toString).getOrElse("")
      val lp = renderLoopPath(loopPath)
      s"MISSING  ${lp}spec=${spec.id}[$s]"
    case UnexpectedNode(loopPath, node, dIdx) =>
      val d = dIdx.map(_.toString).getOrElse("")
      val lp = renderLoopPath(loopPath)
      s"UNEXP    ${lp}doc=${node.id}[$d]"
    case SegmentRuleViolated(path, segId, rule, specIdx, docIdx, segPos) =>
      // Unlike the other cases, this one renders the path with LoopCtx.render and shows absent
      // indices as "-".
      s"RULE    ${LoopCtx.render(path)} segment=$segId " +
      s"severity=${rule.severity} " +
      s"specIdx=${specIdx.map(_.toString).getOrElse("-")} " +
      s"docIdx=${docIdx.map(_.toString).getOrElse("-")} " +
      s"segPos=${segPos.map(_.toString).getOrElse("-")} " +
      s"id=${rule.id}"
    case MaxOccursExceeded(loopPath, specId, max, actual, sIdx, dIdx) =>
      // The path is rendered before the indices here, but the output order matches the other
      // cases.
      val lp = renderLoopPath(loopPath)
      val s = sIdx.map(_.toString).getOrElse("")
      val d = dIdx.map(_.toString).getOrElse("")
      // The bracketed specId here is an id, not an index.
      s"MAX     ${lp}max=$max actual=$actual specId=[$specId] specIdx=[$s] docIdx=[$d]"
    case ElementMissing(loopPath, segmentId, elementIndex, sIdx, dIdx) =>
      val lp = renderLoopPath(loopPath)
      val s = sIdx.map(_.toString).getOrElse("")
      val d = dIdx.map(_.toString).getOrElse("")
      s"E-MISS  ${lp}seg=$segmentId elem=$elementIndex specIdx=[$s] docIdx=[$d]"
    case ElementInvalid(loopPath, segmentId, elementIndex, err, sIdx, dIdx) =>
      val lp = renderLoopPath(loopPath)
      val s = sIdx.map(_.toString).getOrElse("")
      val d = dIdx.map(_.toString).getOrElse("")
      // Only the error's code is printed.
      s"E-BAD   ${lp}seg=$segmentId elem=$elementIndex err=${err.code} specIdx=[$s] docIdx=[$d]"

  /**
   * Events are rendered in the order given.
   */
  def renderAll(events: Seq[NavEvent]): String =
    // One line per event with no trailing newline; no events gives "".
    events.map(render).mkString("\n")
