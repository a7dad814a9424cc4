/*
 * Runs every event through every validator in order, passing one summary along so each validator
 * sees what earlier ones appended.
 */
package co.pelnolix.x12
package validator

import co.pelnolix.x12.model._
import validator.model._

final class EventPipeline(validators: Vector[NavEventValidator]):

  def run(events: Vector[NavEvent], initial: StAckSummary): StAckSummary =
    events.foldLeft(initial) { (acc, e) =>
      validators.foldLeft(acc)((a, v) => v.onEvent(e, a))
    }
