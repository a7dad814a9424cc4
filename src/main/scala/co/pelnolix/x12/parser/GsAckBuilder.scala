/*
 * Mutable accumulator for one functional group: ValidationCollector appends transaction sets and
 * errors while the group is open, sets geToken when it closes, then calls build to freeze
 * everything into an immutable GsAck.
 */
package co.pelnolix.x12
package parser

import co.pelnolix.x12.model._
import parser.model._

final class GsAckBuilder(
  val gsToken: X12Token,
  val gs: Option[model.GS]
):
  val sts           = Vector.newBuilder[StAck]
  val segmentErrors = Vector.newBuilder[X12ParseError]
  val groupErrors   = Vector.newBuilder[TransactionSyntaxError]
  var geToken: Option[X12Token] = None

  def build: GsAck =
    GsAck(
      gsToken = gsToken,
      gs = gs,
      geToken = geToken,
      sts = sts.result(),
      segmentErrors = segmentErrors.result(),
      groupErrors = groupErrors.result()
    )
