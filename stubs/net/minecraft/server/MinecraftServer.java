package net.minecraft.server;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;

/** Stand-in for the Minecraft server over its folder: one server thread, its commands, players and console. */
public class MinecraftServer {

    private final File serverDir;
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final Commands commands = new Commands();
    private final CommandSourceStack console = new CommandSourceStack(4);
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();

    public MinecraftServer(File serverDir) {
        this.serverDir = serverDir;
        this.playerList = new PlayerList(serverDir.toPath());
    }

    public File m_6237_() {
        return serverDir;
    }

    public void execute(Runnable task) {
        serverThread.execute(task);
    }

    public Commands m_129892_() {
        return commands;
    }

    /**
     * The game builds a new console command source on each call; this stub returns one shared
     * instance.
     */
    public CommandSourceStack m_129893_() {
        return console;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }
}
