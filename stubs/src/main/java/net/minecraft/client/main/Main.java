// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Client launcher: --username NAME, --server HOST:PORT, --mod CLASS (repeatable). The working folder is the game dir. */
public class Main {
    public static void main(String[] args) throws Exception {
        FMLEnvironment.dist = Dist.CLIENT;
        IEventBus bus = BusBuilder.builder().build();
        String name = "Player";
        String server = "localhost:25565";
        for (int i = 0; i + 1 < args.length; i += 2) {
            // FML finds and builds mods itself; here each --mod class is built with the shared mod
            // bus.
            if (args[i].equals("--mod")) Class.forName(args[i + 1]).getConstructor(IEventBus.class).newInstance(bus);
            if (args[i].equals("--username")) name = args[i + 1];
            if (args[i].equals("--server")) server = args[i + 1];
        }
        // NeoForge posts this event during mod loading; this stub posts it here.
        bus.post(new RegisterPayloadHandlersEvent());
        Minecraft minecraft = new Minecraft(name, PayloadRegistrar.channels(), server, System.out::println);
        minecraft.execute(minecraft::connect);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
            String input = line.strip();
            minecraft.execute(() -> minecraft.input(input));
        }
        System.exit(0);
    }
}
