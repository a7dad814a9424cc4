/*
 * Renders loop positions as text, with the id and then the optional selector and iteration in
 * brackets; a path joins its entries with arrows after a leading slash.
 */
package co.pelnolix.x12.validator.model

final case class LoopCtx(loopId: String, iteration: Int, selector: Option[String] = None):
    def render: String =
        selector match
            case Some(sel) => s"$loopId[$sel#$iteration]"
            case None      => s"$loopId[#$iteration]"

object LoopCtx:
    def render(path: Vector[LoopCtx]): String =
        if path.isEmpty then "" else "/" + path.map(_.render).mkString(" → ")
