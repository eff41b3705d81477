package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Stand-in for the Minecraft server's command source: a permission level, and the log as its output. */
public class CommandSourceStack {

    private static final Logger LOG = LogManager.getLogger("Server");
    private final int permissionLevel;

    public CommandSourceStack(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /**
     * broadcast is ignored; the game also tells online ops.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        LOG.info("{}", message.get());
    }

    public void m_81352_(Component message) {
        LOG.warn("{}", message);
    }
}
