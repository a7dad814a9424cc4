/*
 * Builds the 860 version 005010 spec by replacing X|860|004010 with X|860|005010 in ST860_4010's
 * text.
 */
package co.pelnolix.x12
package spec

import model.CanonicalSpec

object ST860_5010 extends CanonicalSpec:
  def transactionSetId: String = "860"
  def version: String          = "005010"
  def specLines: String = ST860_4010.specLines.replace("X|860|004010", "X|860|005010")
