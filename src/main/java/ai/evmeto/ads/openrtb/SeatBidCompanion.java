/*
 * Supplies the kotlinx.serialization serializer for the OpenRTB SeatBid object; each call returns
 * SeatBidSerializer.INSTANCE.
 */
package ai.evmeto.ads.openrtb;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class SeatBidCompanion {
   @NotNull
   public final KSerializer<SeatBid> serializer() {
      return SeatBidSerializer.INSTANCE;
   }
}
