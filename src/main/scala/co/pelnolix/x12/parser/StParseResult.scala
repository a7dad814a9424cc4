/*
 * Holds the parsed transaction, the SE index and the index where parsing resumes.
 */
package co.pelnolix.x12
package parser

import co.pelnolix.x12.model.Transaction

case class StParseResult(txn: Transaction, seIdx: Int, nextIdx: Int)
