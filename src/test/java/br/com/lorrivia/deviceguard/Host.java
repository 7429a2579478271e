/*
 * Loads the mod once per JVM onto a shared event bus in a temporary game folder, then gives each
 * test a fresh server and the clients that join it. The static block runs before any Host exists:
 * it sets the paths and the client dist, builds DeviceGuard, adds the hook that registers
 * extraTask, and posts payload registration. Each constructor wipes the server files and client
 * consent, writes server.toml, starts the server and waits for its first console line. expect and
 * await poll the collected console and client lines every 20 ms for at most five seconds.
 */
package br.com.lorrivia.deviceguard;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The mod loaded once on the stand-in host, as on a client that also hosts a server: a dedicated
 * server on loopback per test, and clients that join it. All share one config folder.
 */
final class Host implements AutoCloseable {
    /**
     * Shared by every Host, because the mod is constructed only once, in the static block.
     */
    static final IEventBus BUS = BusBuilder.builder().build();
    static final Path DIR;
    /** While set, runs as one more configuration task after the mod's. */
    static volatile Consumer<ServerConfigurationPacketListenerImpl> extraTask;
    final MinecraftServer server = new MinecraftServer(BUS);
    /**
     * Server threads append while the test thread reads and clears, hence a copy-on-write list.
     */
    final List<String> console = new CopyOnWriteArrayList<>();
    final int port;

    static {
        try {
            // A fresh temporary directory becomes the game root. The static block runs only once,
            // so all tests share it.
            FMLPaths.loadAbsolutePaths(Files.createTempDirectory("deviceguard"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        DIR = FMLPaths.CONFIGDIR.get().resolve("lorrivia-deviceguard");
        // The dist is set to CLIENT before DeviceGuard is built, so the mod sets itself up as a
        // client that also hosts a server.
        FMLEnvironment.dist = Dist.CLIENT;
        new DeviceGuard(BUS);
        BUS.addListener(RegisterConfigurationTasksEvent.class, e -> {
            // The volatile field is read once per registration. A null value registers nothing,
            // and the task registered keeps the value read at that moment.
            Consumer<ServerConfigurationPacketListenerImpl> task = extraTask;
            if (task != null) e.register(new ICustomConfigurationTask() {
                public ConfigurationTask.Type type() { return null; }
                public void run(Consumer<net.minecraft.network.protocol.common.custom.CustomPacketPayload> sender) { task.accept((ServerConfigurationPacketListenerImpl) e.getListener()); }
            });
        });
        // Posted after the listener is added, so payload channels exist before any client is
        // created.
        BUS.post(new RegisterPayloadHandlersEvent());
    }

    /** Starts from a new server folder and no client consent; lines go into server.toml first. */
    Host(String... toml) throws Exception {
        // Deleting the secret and database means every test gets a new device id space.
        // DIR/client, which holds the client keys, is left in place.
        for (String file : List.of("server.toml", "server_secret.bin", "deviceguard.db")) Files.deleteIfExists(DIR.resolve(file));
        Files.deleteIfExists(DIR.resolveSibling("lorrivia-deviceguard-client.toml"));
        Files.createDirectories(DIR);
        // The given lines become the whole file, and no arguments give an empty file.
        // ServerJobsTest shows that defaults are added to valid files, while an invalid file stays
        // as written.
        Files.write(DIR.resolve("server.toml"), List.of(toml));
        // Cleared so that a task set by an earlier test does not run in this one.
        extraTask = null;
        // The returned port forms the localhost address every Client connects to.
        port = server.start(0);
        command("deviceguard status");
        // The first console line shows the server is answering commands before the test starts.
        await(() -> !console.isEmpty(), "status");
    }

    /**
     * Level 3 with the name Admin. ServerJobsTest uses level 2 to show that lower levels are
     * refused.
     */
    void command(String line) { server.command(new CommandSourceStack("Admin", 3, console::add), line); }

    void expect(String text) { await(() -> console.stream().anyMatch(l -> l.contains(text)), text); }

    Client client(String name) { return new Client(name, PayloadRegistrar.channels()); }

    /** A client that accepts the consent screen and joins. */
    Client join(String name) {
        Client client = client(name);
        // Waits for the consent screen, so the click lands on it rather than on an earlier screen.
        client.expect("[Aceitar e continuar]");
        client.input("Aceitar e continuar");
        client.expect("Você entrou no servidor como " + name);
        return client;
    }

    /** Edits server.toml, then /deviceguard reload. */
    void set(String from, String to) throws Exception {
        Path file = DIR.resolve("server.toml");
        // A plain text replace: if from is absent, the file stays the same, but the reload still
        // runs.
        Files.writeString(file, Files.readString(file).replace(from, to));
        // Cleared so that await waits for the reload's own reply rather than older output.
        console.clear();
        command("deviceguard reload");
        await(() -> !console.isEmpty(), "reload");
    }

    /** The short id that /deviceinfo shows for the player. */
    String shortId(String player) {
        console.clear();
        command("deviceinfo " + player);
        expect("Device ID: ");
        // (?s) lets the pattern span lines. It keeps the word characters after Device ID: in the
        // first console line, which after the clear is the deviceinfo reply.
        return console.get(0).replaceAll("(?s).*Device ID: (\\w+).*", "$1");
    }

    @Override
    public void close() throws Exception { server.stop(); }

    static void await(BooleanSupplier condition, String what) {
        // Checks the condition, then sleeps 20 ms, until the five-second deadline fails the test
        // with the awaited text.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("esperado: " + what);
            LockSupport.parkNanos(20_000_000);
        }
    }

    final class Client {
        final List<String> out = new CopyOnWriteArrayList<>();
        final Minecraft minecraft;

        Client(String name, Set<String> channels) {
            minecraft = new Minecraft(name, channels, "localhost:" + port, out::add);
            // Connects on the client's own executor, as input does.
            minecraft.execute(minecraft::connect);
        }

        void input(String line) { minecraft.execute(() -> minecraft.input(line)); }

        void expect(String text) { await(() -> out.stream().anyMatch(l -> l.contains(text)), text); }

        /** The fingerprint that /deviceguardclient info shows. */
        String fingerprint() {
            input("/deviceguardclient info");
            expect("Fingerprint local: ");
            // Takes the first matching line, so after a rejoin it reads the new session's output.
            return out.stream().filter(l -> l.contains("Fingerprint local: ")).findFirst().orElseThrow().replaceAll("(?s).*Fingerprint local: (\\w+).*", "$1");
        }

        /** Clears what was printed, then joins again. */
        void rejoin() {
            // Cleared first, so expect cannot match lines from the previous session.
            out.clear();
            input("connect");
        }
    }
}
