/*
 * Builds the 856 version 005010 spec by replacing X|856|004010 with X|856|005010 in ST856_4010's
 * text.
 */
package co.pelnolix.x12
package spec

import model.CanonicalSpec

object ST856_5010 extends CanonicalSpec:
  def transactionSetId: String = "856"
  def version: String          = "005010"
  def specLines: String = ST856_4010.specLines.replace("X|856|004010", "X|856|005010")
