/*
 * Converts a parsed version to a supported one by exact match on its major string.
 */
package co.pelnolix.x12.validator

import co.pelnolix.x12.model.X12Version
import co.pelnolix.x12.model.spec.SupportedX12Version

// Add X12 versions here as support grows
object SupportedVersion:
  def fromParsed(v: X12Version): Either[String, SupportedX12Version] =
    v.major match
      case "004010" => Right(SupportedX12Version.V4010)
      case "005010" => Right(SupportedX12Version.V5010)
      // Any other major string, including an empty one, becomes a Left message.
      case _ => Left(s"Unsupported X12 version: ${v.pretty()}")
