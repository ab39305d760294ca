// Stand-in for brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a command that does not parse or cannot run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    /**
     * Returns a String, unlike brigadier's Message, and getMessage here lacks brigadier's added
     * position context.
     */
    public String getRawMessage() {
        return super.getMessage();
    }
}
