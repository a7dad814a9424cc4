/*
 * Converts the two supported versions to six-digit major strings and back, for example V5010 to
 * "005010" and back.
 */
package co.pelnolix.x12
package model
package spec

enum SupportedX12Version:
  case V4010, V5010
  def toMajor =
    this match
      case V4010 => "004010"
      case V5010 => "005010"
object SupportedX12Version:
  def fromMajor( major:String ):SupportedX12Version =
    major match
      case "004010" => V4010
      case "005010" => V5010
      // Only exact six-digit strings match, so "5010" throws here.
      case _ => throw new IllegalArgumentException(s"Unsupported X12 version $major")
