// Stand-in for Brigadier's CommandDispatcher: holds the registered command tree and parses and runs typed commands.
package com.mojang.brigadier;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Reads the command (without its slash) word by word from the root and runs the last node's command as the source. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            // Each word after the first follows one space, which child() has checked.
            if (node != root) reader.skip();
            node = child(node, reader, source, arguments);
        }
        if (node.getCommand() == null) throw error("Unknown or incomplete command", reader);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** The child whose word comes next; a child whose requirement the source fails is not there for it. */
    private CommandNode<S> child(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        // Literals are tried before arguments.
        for (CommandNode<S> child : node.getChildren().stream().sorted(Comparator.comparing(CommandNode::isArgument)).toList()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            try {
                Object value = child.parse(reader);
                if (value == null) continue;
                if (reader.canRead() && reader.peek() != ' ') throw error("Expected whitespace to end one argument", reader);
                if (child.isArgument()) arguments.put(child.getName(), value);
                return child;
            } catch (CommandSyntaxException invalid) {
                failure = invalid;
            }
        }
        reader.setCursor(start);
        // When several children fail, this stub throws the last child's error. Brigadier throws a
        // child's error only when exactly one child failed; otherwise it reports an unknown
        // command or an incorrect argument as separate built-in errors.
        throw failure != null ? failure : error("Unknown or incomplete command", reader);
    }

    private static CommandSyntaxException error(String text, StringReader reader) {
        String message = text + " at position " + reader.getCursor() + ": " + reader.getString();
        return new CommandSyntaxException(() -> message);
    }
}
