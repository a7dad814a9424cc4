package co.pelnolix.x12.model

/** Level at which an ACK error is reported: a whole segment or a single element. */
enum AckErrorLevel:
  /**
   * Ordinals follow declaration order, so Segment is 0 and Element 1.
   */
  case Segment, Element
