package co.pelnolix.x12
package model

// --- Default X12 Version Constant ---------------------------------------------------------------------------------------

val Default_X12Version: X12Version = X12Version("005010", None)
