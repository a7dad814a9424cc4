package co.pelnolix.x12
package spec

import model.CanonicalSpec

object ST860_4010 extends CanonicalSpec:
  def transactionSetId: String = "860"
  def version: String          = "004010"
  def specLines: String =
    """
      |X|860|004010
      |""".stripMargin
