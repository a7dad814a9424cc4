/*
 * Three policy cases naming a scope: the full document, each functional group, or each
 * transaction.
 */
package co.pelnolix.x12
package render

enum AckPolicy:
    case FullDocument, PerFunctionalGroup, PerTransaction
