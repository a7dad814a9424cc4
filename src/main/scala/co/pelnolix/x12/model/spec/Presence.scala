/*
 * Converts presence levels to one-letter codes and back; encode and decode are exact inverses over
 * M, O, C, R and X.
 */
package co.pelnolix.x12
package model
package spec

enum Presence:
  case Required, Optional, Conditional, Relational, Forbidden

  def encode =
    this match
      case Required => "M"
      case Optional => "O"
      case Conditional => "C"
      case Relational => "R"
      case Forbidden => "X"

object Presence:
  def decode( s:String ):Presence =
    s match
      case "M" => Required
      case "O" => Optional
      case "C" => Conditional
      case "R" => Relational
      case "X" => Forbidden
      // Matching is case-sensitive, so "m" or " M" also throws.
      case other => throw new IllegalArgumentException(s"Unknown Presence code: $other")
