/*
 * Holds a rendered document; `pretty` splits it on tildes and prints one segment per line.
 */
package co.pelnolix.x12
package render

final case class Rendered997(
  document: String,
  isaControlNumber: String):
  def pretty(): String =
    document.split("~").filter(_.nonEmpty).map(_ + "~").mkString("\n")
