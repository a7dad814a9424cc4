package co.pelnolix.x12

/** Navigate a Node tree using a tiny cursor DSL. */
object NodeCursorDSL:
  import co.pelnolix.x12.model.*

  // ──────────────────────────────────────────────────────────────────────────
  // Cursor type – just a Vector wrapper.
  // ──────────────────────────────────────────────────────────────────────────
  final case class Cursor[+A](nodes: Vector[A])

  // ──────────────────────────────────────────────────────────────────────────
  // Starting point: every LogicalNode carries a `.nav` extension
  // ──────────────────────────────────────────────────────────────────────────
  extension (root: LogicalNode)
    def nav: Cursor[Node] =
      Cursor(Vector(root))

  // ──────────────────────────────────────────────────────────────────────────
  // Core cursor operations
  // ──────────────────────────────────────────────────────────────────────────
  extension [A](c: Cursor[A])
    /** First element, if any */
    def first: Option[A] = c.nodes.headOption

  extension (c: Cursor[Node])

    /** Descend into all children of logical-group nodes */
    def children: Cursor[Node] =
      // Only LogicalNode entries contribute. Other nodes are dropped, and children keep their
      // parent's order.
      Cursor(
        c.nodes.collect { case g: LogicalNode => g.children }
          .flatten
      )

    /** Select child *segments* (or nested groups) by their id */
    def segments(id: String): Cursor[Node] =
      // Matches direct children only, with no deeper search. Non-LogicalNode entries yield
      // nothing.
      Cursor(
        c.nodes.collect { case g: LogicalNode => g.children.filter(_.id == id) }.flatten
      )

    /** Keep only nodes that satisfy a predicate */
    def where(pred: Node => Boolean): Cursor[Node] =
      Cursor(c.nodes.filter(pred))

    /**
      * Element access — Option[Vector[Option[String]]]
      *   • None             → cursor is empty
      *   • Some(Vector(...)) → one entry per node, in order
      */
    def field(id: String): Option[Vector[Option[String]]] =
      // A node lacking the field still adds a None entry, so the vector's length always equals the
      // node count. The outer None appears only for an empty cursor.
      if c.nodes.isEmpty then None
      else Some(c.nodes.map(_.field(id)))

    /** Convenience: shorthand for ".segments(segId).where(_.field(fieldId).contains(value))" */
    def segmentsWhere(segId: String, fieldId: String, value: String): Cursor[Node] =
      // Nodes missing the field are excluded, since the match is exact.
      c.segments(segId).where(_.field(fieldId).contains(value))

  // ──────────────────────────────────────────────────────────────────────────
  // Optional helpers for single-Node work
  // ──────────────────────────────────────────────────────────────────────────
  extension (n: Node)
    /** Project a fixed set of fields from *this* node into a Vector */
    def selectFields(ids: String*): Vector[Option[String]] =
      ids.map(n.field).toVector

  extension (opt: Option[Node])

    def field(id: String): Option[String] =
      // Collapses two cases into one None: no node at all, or a node without that field.
      opt.flatMap(_.field(id))

    /** Same projection, but tolerant of an empty Option */
    def selectFields(ids: String*): Option[Vector[Option[String]]] =
      opt.map(_.selectFields(ids*))
