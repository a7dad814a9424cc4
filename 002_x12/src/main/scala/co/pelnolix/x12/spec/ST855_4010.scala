package co.pelnolix.x12
package spec

import model.CanonicalSpec

object ST855_4010 extends CanonicalSpec:
  def transactionSetId: String = "855"
  def version: String          = "004010"
  def specLines: String =
    """
      |X|855|004010
      |""".stripMargin
