// Stand-in for Brigadier's com.mojang.brigadier.tree.CommandNode: a node with its command, requirement and children.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Map<String, LiteralCommandNode<S>> literals = new LinkedHashMap<>();
    private final Map<String, ArgumentCommandNode<S, ?>> arguments = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    /** Reads this node's part of the input; an argument node stores its value under its name. */
    public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /** Adds the node; a child of the same name takes its command and children instead. */
    public void addChild(CommandNode<S> node) {
        if (node instanceof RootCommandNode) throw new UnsupportedOperationException("Cannot add a RootCommandNode as a child to any other CommandNode");
        CommandNode<S> child = children.get(node.getName());
        if (child != null) {
            if (node.getCommand() != null) child.command = node.getCommand();
            for (CommandNode<S> grandchild : node.getChildren()) child.addChild(grandchild);
        } else {
            children.put(node.getName(), node);
            if (node instanceof LiteralCommandNode<S> l) literals.put(node.getName(), l);
            else if (node instanceof ArgumentCommandNode<S, ?> a) arguments.put(node.getName(), a);
        }
    }

    /** The literal named by the next word if there is one, else the argument children. */
    public Collection<? extends CommandNode<S>> getRelevantNodes(StringReader input) {
        if (!literals.isEmpty()) {
            int cursor = input.getCursor();
            while (input.canRead() && input.peek() != ' ') input.skip();
            String text = input.getString().substring(cursor, input.getCursor());
            input.setCursor(cursor);
            LiteralCommandNode<S> literal = literals.get(text);
            if (literal != null) return Collections.singleton(literal);
        }
        return arguments.values();
    }
}
