/*
 * Provides the data shapes of an X12 specification: string-backed opaque identifiers, a sealed
 * reference type, per-element constraints, and a qualified segment key. The opaque aliases cost
 * nothing at runtime but keep identifiers from mixing with other strings.
 */
package co.pelnolix.x12
package model
package spec

// ── Opaque type for element references ────────────────────────────────────
opaque type SegRef = String
object SegRef:
  def apply(id: String): SegRef = id
  /**
   * Outside this file SegRef and String are distinct types, so conversion goes only through apply
   * and value.
   */
  extension (f: SegRef) def value: String = f

opaque type ElementId = String
object ElementId:
  def apply(id: String): ElementId = id
  extension (e: ElementId) def value: String = e

// ── Reference ─────────────────────────────────────────────────────────────
sealed trait Ref
final case class SegRefRef(field: SegRef) extends Ref
/**
 * Holds the same three values as QualifiedKey, but QualifiedKey is a separate type and not a Ref.
 */
final case class QualifiedSegmentRef(segment: String, discriminator: SegRef, value: String) extends Ref

// ── Field spec ────────────────────────────────────────────────────────────
final case class ElementSpec(
    id: ElementId,
    presence: Presence,
    dataType: X12Type,
    minLength: Int,
    maxLength: Int,
    codeListRef: Option[SegRef] = None
)

/**
 * The message joins segment and field with a dot, as in "Field ISA.I01 is type ID…".
 */
final case class MissingCodeListException(segment: String, field: String)
    extends RuntimeException(s"Field $segment.$field is type ID but no code list is defined")

// ── Qualified segment key ─────────────────────────────────────────────────
final case class QualifiedKey(segmentId: String, discriminator: SegRef, value: String)
