/*
 * Immutable record pairing an Int transaction count with a String group control number.
 */
package co.pelnolix.x12.parser.model

final case class GE(
    transactionCount: Int,
    groupControlNumber: String
)
