/*
 * Declares a Scala 3 enum, LoopType, with three cases.
 */
package co.pelnolix.x12.validator.model

enum LoopType:
    /**
     * Declaration order sets the ordinals: Explicit is 0, HL 1, Root 2.
     */
    case Explicit, HL, Root
