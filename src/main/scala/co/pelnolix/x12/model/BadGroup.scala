/*
 * Wraps an InvalidGroup in a Throwable so it can be thrown.
 */
package co.pelnolix.x12
package model

case class BadGroup(bad: InvalidGroup) extends Throwable
