/*
 * Hands out the single AppInfoSerializer instance as the serializer for AppInfo.
 */
package ai.evmeto.ads;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class AppInfoSerializerCompanion {

    @NotNull
    public final KSerializer<AppInfo> serializer() {
        return AppInfoSerializer.INSTANCE;
    }
}
