/*
 * Lists functional identifier codes as enum cases, each a two-letter uppercase string, and
 * resolves a received code back to its case. Callers get an Option, so an unlisted or lowercase
 * code such as "po" comes back as None rather than failing.
 */
package co.pelnolix.x12
package model

enum FunctionalId(val code: String):
  case PurchaseOrder       extends FunctionalId("PO")
  case PurchaseAck         extends FunctionalId("PR")
  case ShipNotice          extends FunctionalId("SH")
  case Invoice             extends FunctionalId("IN")
  case FuncAck             extends FunctionalId("FA")
  case Eligibility         extends FunctionalId("HB")
  case HealthClaim         extends FunctionalId("HC")
  case HealthPremium       extends FunctionalId("HP")
  case ClaimStatus         extends FunctionalId("HR")
  case Remittance          extends FunctionalId("RA")
  case ProductActivity     extends FunctionalId("PD")
  case TextMessage         extends FunctionalId("TX")
  case LoadTender          extends FunctionalId("SM")
  case RateProposal        extends FunctionalId("TM")
  case TransportTender     extends FunctionalId("TS")
  case LoadTenderResponse  extends FunctionalId("GF")
  case ShipmentStatus      extends FunctionalId("MC")
  case WarehouseShipOrder  extends FunctionalId("SW")
  case WarehouseReceipt    extends FunctionalId("WR")
  case WarehouseShipAdvice extends FunctionalId("WA")
  case PurchaseOrderChange extends FunctionalId("PC")
  case PriceSalesCatalog   extends FunctionalId("SC")
  case DeliveryReturnBase  extends FunctionalId("DR")
  case DeliveryReturnAck   extends FunctionalId("DA")
  case BenefitEnrollment   extends FunctionalId("BE")
  case StudentRecord       extends FunctionalId("ED")
  case RevenueReceipt      extends FunctionalId("ER")
  case EnvironmentalReport extends FunctionalId("EV")

object FunctionalId:
  /**
   * Scans all 28 values in declaration order and returns the first whose code is exactly equal.
   * The listed codes are distinct, so at most one case can match, but an added duplicate would
   * hide the later case.
   */
  def fromCode(code: String): Option[FunctionalId] =
    FunctionalId.values.find(_.code == code)
