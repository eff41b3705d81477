/*
 * Reports the mod loader as the fixed name "forge", the Forge version from FMLLoader, and a
 * version string taken from SharedConstants.
 */
package com.fenmevio.nlaunchersync.platform;

import net.minecraft.SharedConstants;
import net.minecraftforge.fml.loading.FMLLoader;

public class PlatformHelper {

    public static String getModLoaderName() {
        return "forge";
    }

    public static String getModLoaderVersion() {
        return FMLLoader.versionInfo().forgeVersion();
    }

    public static String getMinecraftVersion() {
        return SharedConstants.m_183709_().m_132493_();
    }
}
