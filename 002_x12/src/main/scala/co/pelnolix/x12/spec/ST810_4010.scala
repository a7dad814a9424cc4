package co.pelnolix.x12
package spec

import model.CanonicalSpec

object ST810_4010 extends CanonicalSpec:
  def transactionSetId: String = "810"
  def version: String          = "004010"
  def specLines: String =
    """
      |X|810|004010
      |""".stripMargin
