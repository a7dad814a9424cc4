/*
 * Enumerates two rule severity levels, ERROR and WARNING, with no further data.
 */
package co.pelnolix.x12
package model
package spec

enum RuleSeverity:
  case ERROR, WARNING
