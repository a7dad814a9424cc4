/*
 * Sets the starting GS and ST control numbers and their zero-pad widths, where a width of zero or
 * less means no padding.
 */
package co.pelnolix.x12
package render

final case class ControlNumberSeed(
    gsStart: Long = 1L,
    stStart: Long = 1L,
    padGS: Int = 0,
    padST: Int = 0)
