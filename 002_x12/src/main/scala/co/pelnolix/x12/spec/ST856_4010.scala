package co.pelnolix.x12
package spec

import model.CanonicalSpec

object ST856_4010 extends CanonicalSpec:
  def transactionSetId: String = "856"
  def version: String          = "004010"
  def specLines: String =
    """
      |X|856|004010
      |""".stripMargin
