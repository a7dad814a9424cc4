/*
 * Orders SupportedX12Version values by enum declaration position, so earlier-declared versions
 * sort first.
 */
package co.pelnolix.x12
package spec
package model

import co.pelnolix.x12.model.spec.SupportedX12Version

given Ordering[SupportedX12Version] with 
    def compare( a:SupportedX12Version, b:SupportedX12Version) = a.ordinal.compare(b.ordinal)
