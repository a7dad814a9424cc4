package co.pelnolix.x12
package spec

import model.CanonicalSpec

object ST850_4010 extends CanonicalSpec:
  def transactionSetId: String = "850"
  def version: String          = "004010"
  def specLines: String =
    """
      |X|850|004010
      |""".stripMargin
