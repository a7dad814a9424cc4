package co.pelnolix.x12.model

/** Severity carried on a parser finding. */
enum ParseFindingSeverity:
  /**
   * valueOf matches case names exactly, so "warn" throws IllegalArgumentException.
   */
  case Warn, Error
