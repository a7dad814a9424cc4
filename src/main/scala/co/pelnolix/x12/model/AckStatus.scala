/*
 * Pairs each acknowledgement status with its one-letter code; fromCode matches exactly, so "e"
 * yields None.
 */
package co.pelnolix.x12
package model

enum AckStatus(val code: String):
  case Accepted           extends AckStatus("A")
  case Rejected           extends AckStatus("R")
  case AcceptedWithErrors extends AckStatus("E")

object AckStatus:
  def fromCode(code: String): Option[AckStatus] =
    AckStatus.values.find(_.code == code)
