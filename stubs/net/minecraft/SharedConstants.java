package net.minecraft;

/** Stand-in for the Minecraft server's version constants. */
public class SharedConstants {

    /** The game version; m_132493_ is its name. */
    public record Version(String m_132493_) {}

    public static Version m_183709_() {
        // Fixed here; the game reports its own version.
        return new Version("1.20.1");
    }
}
