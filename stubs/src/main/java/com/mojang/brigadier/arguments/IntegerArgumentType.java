// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;

    private IntegerArgumentType(int minimum) { this.minimum = minimum; }

    public static IntegerArgumentType integer(int min) { return new IntegerArgumentType(min); }

    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, Integer.class); }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        // Takes the whole word up to a space; Brigadier's readInt reads only digits, '.' and '-'.
        String text = reader.readUnquotedString();
        try {
            int value = Integer.parseInt(text);
            if (value >= minimum) return value;
        } catch (NumberFormatException ignored) {
        }
        throw new CommandSyntaxException("Inteiro inválido (mínimo " + minimum + "): " + text);
    }
}
