// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Returns void, whereas Brigadier's register returns the built LiteralCommandNode.
     */
    public void register(LiteralArgumentBuilder<S> command) { roots.add(command); }

    /** Runs the command the whole line reaches; a node whose requirement fails is not reachable. */
    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(roots, new StringReader(input), source, new HashMap<>());
    }

    private int execute(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> node : nodes) {
            reader.setCursor(start);
            // The first node that parses wins and is never backtracked; Brigadier tries all
            // children and keeps the best parse.
            if (!node.getRequirement().test(source) || !node.parse(reader, arguments)) continue;
            if (!reader.canRead() && node.getCommand() != null) return node.getCommand().run(new CommandContext<>(source, arguments));
            if (reader.canRead() && reader.peek() == ' ') {
                reader.skip();
                return execute(node.getArguments(), reader, source, arguments);
            }
        }
        throw new CommandSyntaxException("Comando desconhecido ou incompleto.");
    }
}
