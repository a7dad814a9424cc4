/*
 * Two rule severity levels, ERROR then WARNING, with ordinals following declaration order.
 */
package co.pelnolix.x12
package spec
package model

enum RuleSeverity:
    case ERROR,WARNING
