/*
 * Builds the 850 version 005010 spec by replacing X|850|004010 with X|850|005010 in ST850_4010's
 * text.
 */
package co.pelnolix.x12
package spec

import model.CanonicalSpec

object ST850_5010 extends CanonicalSpec:
  def transactionSetId: String = "850"
  def version: String          = "005010"
  def specLines: String = ST850_4010.specLines.replace("X|850|004010", "X|850|005010")
