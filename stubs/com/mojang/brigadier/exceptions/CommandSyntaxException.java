// Stand-in for Brigadier's CommandSyntaxException: a command that could not be parsed or refused to run, with its message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;

    public CommandSyntaxException(Message message) {
        // Never records a stack trace, unlike Brigadier, which records one unless its stack-trace
        // flag is turned off.
        super(message.getString(), null, false, false);
        this.message = message;
    }

    public Message getRawMessage() {
        return message;
    }
}
