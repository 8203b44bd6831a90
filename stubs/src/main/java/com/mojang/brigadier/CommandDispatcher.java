// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: registers literal trees, parses input and runs the command.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    public static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    public static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";
    public static final String EXPECTED_SEPARATOR = "Expected whitespace to end one argument, but found trailing data";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {}

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    /** Parses the input (no leading '/') and runs the command it names. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), source, new LinkedHashMap<>(), null);
        StringReader reader = parse.reader();
        if (reader.canRead()) {
            if (parse.errors().size() == 1) throw parse.errors().values().iterator().next();
            if (parse.last() == null) throw reader.error(UNKNOWN_COMMAND);
            throw reader.error(UNKNOWN_ARGUMENT);
        }
        if (parse.last() == null || parse.last().getCommand() == null) throw reader.error(UNKNOWN_COMMAND);
        return parse.last().getCommand().run(new CommandContext<>(source, input, parse.arguments()));
    }

    private record Parse<S>(CommandNode<S> last, Map<String, Object> arguments, StringReader reader,
                            Map<CommandNode<S>, CommandSyntaxException> errors) {}

    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, S source, Map<String, Object> arguments, CommandNode<S> last) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<Parse<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            StringReader reader = new StringReader(original);
            try {
                // A `RuntimeException` thrown by a node's parse escapes here, unlike Brigadier,
                // which turns it into a `CommandSyntaxException` recorded for that node.
                child.parse(reader, args);
                if (reader.canRead() && reader.peek() != ' ') throw reader.error(EXPECTED_SEPARATOR);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, source, args, child));
            } else {
                potentials.add(new Parse<>(child, args, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new Parse<>(last, arguments, original, errors);
        potentials.sort((a, b) -> {
            if (!a.reader().canRead() && b.reader().canRead()) return -1;
            if (a.reader().canRead() && !b.reader().canRead()) return 1;
            if (a.errors().isEmpty() && !b.errors().isEmpty()) return -1;
            if (!a.errors().isEmpty() && b.errors().isEmpty()) return 1;
            return 0;
        });
        return potentials.get(0);
    }
}
