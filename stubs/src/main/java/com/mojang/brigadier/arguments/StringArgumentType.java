// Stand-in for Brigadier's com.mojang.brigadier.arguments.StringArgumentType: quotable phrase, greedy phrase.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    /**
     * Brigadier also has a SINGLE_WORD type, with its word() factory, parsed by
     * readUnquotedString; here an unknown type cannot arise, so default covers only
     * QUOTABLE_PHRASE.
     */
    public enum StringType { QUOTABLE_PHRASE, GREEDY_PHRASE }

    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    /** A "quoted" or 'quoted' string, or else one word of [0-9A-Za-z_.+-]. */
    public static StringArgumentType string() {
        return new StringArgumentType(StringType.QUOTABLE_PHRASE);
    }

    /** The rest of the input, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(StringType.GREEDY_PHRASE);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        switch (type) {
            case GREEDY_PHRASE -> {
                String text = reader.getRemaining();
                reader.setCursor(reader.getString().length());
                return text;
            }
            default -> {
                return reader.readString();
            }
        }
    }
}
