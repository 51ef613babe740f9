// Stand-in for Brigadier's StringReader: the command input with a cursor, read word by word.
package com.mojang.brigadier;

public class StringReader {
    private final String input;
    private int cursor;

    public StringReader(String input) {
        this.input = input;
    }

    public boolean canRead() {
        return cursor < input.length();
    }

    /** Reads up to the next space or the end. */
    public String readWord() {
        int start = cursor;
        while (canRead() && input.charAt(cursor) != ' ') {
            cursor++;
        }
        return input.substring(start, cursor);
    }

    /** Reads all that is left. */
    public String readRest() {
        String rest = input.substring(cursor);
        cursor = input.length();
        return rest;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /** Steps over the space between two words; false if the next character is not one. */
    public boolean skipSpace() {
        if (!canRead() || input.charAt(cursor) != ' ') {
            return false;
        }
        cursor++;
        return true;
    }
}
