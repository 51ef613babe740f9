// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): who runs a command, the
// console (level 4, named Server) or a player (level 0).
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final String name;
    private final int level;
    private final class_3222 player;

    public class_2168(MinecraftServer server, String name, int level, class_3222 player) {
        this.server = server;
        this.name = name;
        this.level = level;
        this.player = player;
    }

    /** getPlayerOrThrow */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        server.print(name, message, true);
    }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored here; Minecraft also sends the feedback to online operators
        // when it is true.
        server.print(name, feedback.get(), false);
    }

    /** getServer */
    public MinecraftServer method_9211() {
        return server;
    }

    /** getName */
    public String method_9214() {
        return name;
    }

    /** hasPermissionLevel */
    public boolean method_9259(int level) {
        return this.level >= level;
    }
}
