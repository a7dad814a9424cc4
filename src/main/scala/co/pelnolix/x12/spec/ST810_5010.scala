/*
 * Builds the 810 version 005010 spec by replacing X|810|004010 with X|810|005010 in ST810_4010's
 * text.
 */
package co.pelnolix.x12
package spec

import model.CanonicalSpec

object ST810_5010 extends CanonicalSpec:
  def transactionSetId: String = "810"
  def version: String          = "005010"
  def specLines: String = ST810_4010.specLines.replace("X|810|004010", "X|810|005010")
