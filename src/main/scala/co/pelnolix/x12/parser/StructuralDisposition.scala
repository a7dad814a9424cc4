package co.pelnolix.x12.parser

/** Outcome of a structural parse: either parsed or failed. */
enum StructuralDisposition:
  /**
   * Reordering these cases changes each ordinal and the order of values.
   */
  case Parsed, Failed
