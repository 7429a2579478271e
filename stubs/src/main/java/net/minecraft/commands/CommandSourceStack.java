// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** Who runs a command: a name, a permission level and where its replies are printed. */
public class CommandSourceStack {
    private final String name;
    private final int permission;
    private final Consumer<String> output;

    public CommandSourceStack(String name, int permission, Consumer<String> output) {
        this.name = name;
        this.permission = permission;
        this.output = output;
    }

    public boolean hasPermission(int level) { return permission >= level; }

    public String getTextName() { return name; }

    public void sendSuccess(Supplier<Component> message, boolean broadcast) { output.accept(message.get().getString()); }

    public void sendFailure(Component message) { output.accept(message.getString()); }
}
