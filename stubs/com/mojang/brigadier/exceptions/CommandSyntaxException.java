// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a parse or command error with a message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        super(message, null, false, false);
        this.input = null;
        this.cursor = -1;
    }

    public CommandSyntaxException(String message, StringReader reader) {
        super(message, null, false, false);
        this.input = reader.getString();
        this.cursor = reader.getCursor();
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (input == null || cursor < 0) {
            return message;
        }
        int start = Math.max(0, cursor - 10);
        return message + " at position " + cursor + ": " + (start > 0 ? "..." : "")
                + input.substring(start, Math.min(input.length(), cursor)) + "<--[HERE]";
    }
}
