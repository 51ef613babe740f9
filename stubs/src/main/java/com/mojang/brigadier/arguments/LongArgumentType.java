// Stand-in for Brigadier's LongArgumentType: a whole number of at least a minimum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Reads a whole word as a long no lower than the minimum.
 */
public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;

    private LongArgumentType(long minimum) {
        this.minimum = minimum;
    }

    public static LongArgumentType longArg(long min) {
        return new LongArgumentType(min);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        return readNumber(reader, minimum, Long.MAX_VALUE, "Long");
    }

    /** Reads a word as a number within [min, max]; {@code kind} names it in the error messages. */
    static long readNumber(StringReader reader, long min, long max, String kind) throws CommandSyntaxException {
        // The word runs up to a space, where Brigadier stops at the first character that is not
        // part of a number.
        String word = reader.readWord();
        long value;
        try {
            value = Long.parseLong(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid " + kind.toLowerCase() + " '" + word + "'");
        }
        if (value < min) {
            throw new CommandSyntaxException(kind + " must not be less than " + min + ", found " + value);
        }
        if (value > max) {
            throw new CommandSyntaxException(kind + " must not be more than " + max + ", found " + value);
        }
        return value;
    }
}
