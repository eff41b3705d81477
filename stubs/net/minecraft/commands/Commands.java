package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;

/** Stand-in for the Minecraft server's command manager: it lets mods register, then runs typed lines. */
public class Commands {

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * The game's constructor takes a command selection and a build context; this stub takes
     * neither.
     */
    public Commands() {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public static CommandDispatcher.LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return new CommandDispatcher.LiteralArgumentBuilder<>(name);
    }

    public int m_230957_(CommandSourceStack source, String line) {
        try {
            return dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        }
    }
}
