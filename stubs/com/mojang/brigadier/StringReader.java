// Stand-in for Brigadier's StringReader: a cursor over a command line that arguments read words and numbers from.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedInNumber(peek())) {
            skip();
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw new CommandSyntaxException("Expected double" + context());
        }
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException exception) {
            cursor = start;
            throw new CommandSyntaxException("Invalid double '" + number + "'" + context());
        }
    }

    /**
     * Also lets ':' through, which Brigadier's own unquoted strings stop at, so a word like
     * minecraft:stone reads as one word here.
     */
    private static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9'
                || c >= 'A' && c <= 'Z'
                || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+' || c == ':';
    }

    private static boolean isAllowedInNumber(char c) {
        return c >= '0' && c <= '9' || c == '.' || c == '-';
    }

    private String context() {
        int from = Math.max(0, cursor - 10);
        return " at position " + cursor + ": " + (from > 0 ? "..." : "") + string.substring(from, cursor) + "<--[HERE]";
    }
}
