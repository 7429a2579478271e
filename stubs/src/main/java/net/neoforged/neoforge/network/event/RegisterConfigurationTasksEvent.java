// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.neoforged.neoforge.network.event;

import java.util.function.Consumer;

import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.bus.api.Event;

/**
 * Exposes the configuring listener and forwards each registered task to the consumer given at
 * construction.
 */
public class RegisterConfigurationTasksEvent extends Event {
    private final ServerConfigurationPacketListener listener;
    private final Consumer<ConfigurationTask> tasks;

    public RegisterConfigurationTasksEvent(ServerConfigurationPacketListener listener, Consumer<ConfigurationTask> tasks) {
        this.listener = listener;
        this.tasks = tasks;
    }

    public ServerConfigurationPacketListener getListener() { return listener; }

    public void register(ConfigurationTask task) { tasks.accept(task); }
}
