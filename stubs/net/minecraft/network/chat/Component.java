package net.minecraft.network.chat;

/** Stand-in for the Minecraft server's chat component: plain text. */
public record Component(String text) {

    public static Component m_237113_(String text) {
        return new Component(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
