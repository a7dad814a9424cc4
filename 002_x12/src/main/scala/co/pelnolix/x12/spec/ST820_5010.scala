package co.pelnolix.x12
package spec

import model.CanonicalSpec

object ST820_5010 extends CanonicalSpec:
  def transactionSetId: String = "820"
  def version: String          = "005010"
  def specLines: String =
    """
      |X|820|005010
      |""".stripMargin
