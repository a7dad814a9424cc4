/*
 * Enumerates three origin kinds: parser-inferred, loop-defined and spec-defined, with no further
 * data.
 */
package co.pelnolix.x12
package model

enum LogicalOrigin:
  case ParserInferred, LoopDefined, SpecDefined
