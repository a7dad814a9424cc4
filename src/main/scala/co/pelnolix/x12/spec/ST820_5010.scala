/*
 * Builds the 820 version 005010 spec by replacing X|820|004010 with X|820|005010 in ST820_4010's
 * text.
 */
package co.pelnolix.x12
package spec

import model.CanonicalSpec

object ST820_5010 extends CanonicalSpec:
  def transactionSetId: String = "820"
  def version: String          = "005010"
  def specLines: String = ST820_4010.specLines.replace("X|820|004010", "X|820|005010")
