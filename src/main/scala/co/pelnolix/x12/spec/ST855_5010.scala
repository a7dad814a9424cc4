/*
 * Builds the 855 version 005010 spec by replacing X|855|004010 with X|855|005010 in ST855_4010's
 * text.
 */
package co.pelnolix.x12
package spec

import model.CanonicalSpec

object ST855_5010 extends CanonicalSpec:
  def transactionSetId: String = "855"
  def version: String          = "005010"
  def specLines: String = ST855_4010.specLines.replace("X|855|004010", "X|855|005010")
