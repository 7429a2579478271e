// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Dedicated server launcher: --mod CLASS (repeatable), --port N. The working folder is the game dir. */
public class Main {
    public static void main(String[] args) throws Exception {
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        IEventBus bus = BusBuilder.builder().build();
        int port = 25565;
        for (int i = 0; i + 1 < args.length; i += 2) {
            // FML finds mods itself; here each --mod class is built with the bus.
            if (args[i].equals("--mod")) Class.forName(args[i + 1]).getConstructor(IEventBus.class).newInstance(bus);
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        bus.post(new RegisterPayloadHandlersEvent());
        MinecraftServer server = new MinecraftServer(bus);
        server.start(port);
        CommandSourceStack console = new CommandSourceStack("Server", 4, System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Here "stop" ends the loop; the game handles it as a command.
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            if (!line.isBlank()) server.command(console, line.strip().replaceFirst("^/", ""));
        }
        server.stop();
        System.exit(0);
    }
}
