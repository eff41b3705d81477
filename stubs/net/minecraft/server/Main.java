package net.minecraft.server;

import com.fenmevio.nlaunchersync.NLauncherSync;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Stand-in for the host's start: loads the mod, starts the server on a folder and reads console
 * lines: "join NAME" puts an offline-mode player online, "stop" stops, anything else is a command.
 */
public class Main {

    public final MinecraftServer server;

    public Main(File serverDir) {
        Configurator.setRootLevel(Level.INFO);
        new NLauncherSync();
        server = new MinecraftServer(serverDir);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** Handles one console line; false once the server has stopped. */
    public boolean handle(String line) {
        if (line.equals("stop")) {
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            return false;
        }
        if (line.startsWith("join ")) {
            String name = line.substring(5).trim();
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            GameProfile profile = new GameProfile(id, name);
            server.m_129927_().add(profile);
            server.m_6846_().join(new ServerPlayer(server.m_6846_(), profile));
        } else if (!line.isEmpty()) {
            // Runs on the calling thread; the game runs console commands on its server thread.
            server.m_129892_().m_230957_(server.m_129893_(), line);
        }
        return true;
    }

    public static void main(String[] args) throws IOException {
        Main main = new Main(new File("").getAbsoluteFile());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = console.readLine();
        } while (main.handle(line == null ? "stop" : line.trim()));
        System.exit(0);
    }
}
