/*
 * Immutable navigation state that pairs a spec cursor with a document index, a loop path and
 * events.
 */
package co.pelnolix.x12.validator.model

final case class NavState(
  specCursor: SpecCursor,
  docIndex: Int,
  loopStack: Vector[LoopCtx],
  events: Vector[NavEvent]
)

final case class SpecCursor(index: Int, occurs: Int)
