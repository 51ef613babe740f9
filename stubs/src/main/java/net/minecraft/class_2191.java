// Stand-in for Minecraft's GameProfileArgumentType (intermediary class_2191): a player name or @a,
// read as a word and resolved to profiles when the command runs.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public class class_2191 implements ArgumentType<String> {
    /** gameProfile */
    public static class_2191 method_9329() {
        return new class_2191();
    }

    /** getProfileArgument: @a is every online player, a name is the user cache's profile. */
    public static Collection<GameProfile> method_9330(CommandContext<class_2168> context, String name)
            throws CommandSyntaxException {
        MinecraftServer server = context.getSource().method_9211();
        String target = context.getArgument(name, String.class);
        if (target.equals("@a")) {
            return server.method_3760().method_14571().stream().map(class_3222::method_7334).toList();
        }
        return List.of(server.method_3793().findByName(target)
                .orElseThrow(() -> new CommandSyntaxException("Unknown player")));
    }

    @Override
    public String parse(StringReader reader) {
        return reader.readWord();
    }
}
