package net.minecraftforge.fml.loading;

/** Stand-in for Forge's loader: it reports the stand-in's Forge version. */
public class FMLLoader {

    public record VersionInfo(String forgeVersion) {}

    public static VersionInfo versionInfo() {
        // Fixed value in this stub, unlike Forge, which reports the running version.
        return new VersionInfo("47.2.0");
    }
}
