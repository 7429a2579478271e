/*
 * Wires device checks into NeoForge by registering the challenge and response configuration
 * payloads, and ties a server-side runtime's lifetime to server start and stop. The runtime is
 * built on ServerAboutToStartEvent and cleared on ServerStoppingEvent. While it is null, network
 * connections that reach configuration are disconnected and any response is refused, so a broken
 * config blocks logins instead of letting players through. Admin commands get a supplier, so they
 * read the current runtime at call time. Client commands are added only on the physical client.
 */
package br.com.lorrivia.deviceguard;

import br.com.lorrivia.deviceguard.client.ClientHandler;
import br.com.lorrivia.deviceguard.network.DeviceChallengePayload;
import br.com.lorrivia.deviceguard.network.DeviceResponsePayload;
import br.com.lorrivia.deviceguard.server.AdminCommands;
import br.com.lorrivia.deviceguard.server.ServerRuntime;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@Mod("lorrivia_deviceguard")
public final class DeviceGuard {
    /**
     * Volatile because server lifecycle events write it and network handlers on other threads read
     * it; null means there is no usable configuration.
     */
    private volatile ServerRuntime runtime;

    public DeviceGuard(IEventBus bus) {
        bus.addListener(this::registerPayloads);

        bus.addListener(RegisterConfigurationTasksEvent.class, e -> {
            // In-memory (singleplayer) connections are not challenged.
            if (!e.getListener().getConnection().isMemoryConnection()) {
                // Hands this connection's configuration tasks to the runtime; without a runtime
                // the player is disconnected rather than skipped.
                if (runtime != null) {
                    runtime.register(e);
                } else {
                    e.getListener().disconnect(Component.literal("DeviceGuard: configuração indisponível. Consulte o administrador."));
                }
            }
        });
        NeoForge.EVENT_BUS.addListener(ServerAboutToStartEvent.class, e -> {
            try {
                // Any exception while building the runtime is only logged and leaves the field
                // unset, so later connections take the disconnect branches.
                runtime = new ServerRuntime(e.getServer(), FMLPaths.CONFIGDIR.get().resolve("lorrivia-deviceguard"));
            } catch (Exception ex) {
                ServerRuntime.LOG.error("[DeviceGuard] Configuração inválida; autenticação bloqueada até corrigir o arquivo.");
            }
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, e -> {
            if (runtime != null) {
                runtime.close();
                runtime = null;
            }
        });
        // The supplier is read on each command run, so commands see a runtime created or cleared
        // after registration.
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class,
                e -> AdminCommands.register(e, () -> runtime));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            if (runtime != null) runtime.onLogin(e);
        });
        if (FMLEnvironment.dist == Dist.CLIENT) ClientBootstrap.init();
    }

    private void registerPayloads(RegisterPayloadHandlersEvent e) {
        // Payload version "1"; marked optional so a peer without these payloads is not rejected
        // during channel negotiation.
        PayloadRegistrar r = e.registrar("1").optional();
        r.configurationToClient(DeviceChallengePayload.TYPE, DeviceChallengePayload.CODEC,
                (p, c) -> {
                    // Keeps a dedicated server from ever touching the client-only ClientHandler
                    // class.
                    if (FMLEnvironment.dist == Dist.CLIENT) {
                        ClientHandler.handle(p, c);
                    }
                });
        r.configurationToServer(DeviceResponsePayload.TYPE, DeviceResponsePayload.CODEC,
                (p, c) -> {
                    // Reads the volatile field once, so a concurrent stop cannot null it between
                    // the check and the call.
                    ServerRuntime currentRuntime = runtime;
                    if (currentRuntime == null) {
                        c.disconnect(Component.literal("DeviceGuard indisponível."));
                    } else {
                        currentRuntime.response(p, c);
                    }
                });
    }

    private static final class ClientBootstrap {
        /**
         * Kept in a nested class so client command types are only resolved when this runs on the
         * client.
         */
        static void init() {
            NeoForge.EVENT_BUS.addListener(ClientHandler::commands);
        }
    }
}
