/*
 * Returns the shared DeviceInfoSerializer singleton as the KSerializer for DeviceInfo values.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class DeviceInfoSerializerCompanion {

    @NotNull
    public final KSerializer<DeviceInfo> serializer() {
        return DeviceInfoSerializer.INSTANCE;
    }
}
