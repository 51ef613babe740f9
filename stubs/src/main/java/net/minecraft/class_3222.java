// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): an online player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class class_3222 {
    private final MinecraftServer server;
    private final GameProfile profile;

    public class_3222(MinecraftServer server, GameProfile profile) {
        this.server = server;
        this.profile = profile;
    }

    /** getGameProfile */
    public GameProfile method_7334() {
        return profile;
    }

    /** getUuidAsString */
    public String method_5845() {
        return profile.getId().toString();
    }

    /** getName */
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    /** sendMessage */
    public void method_43496(class_2561 message) {
        // Prints it to the server output, where Minecraft sends it to the player's client.
        server.print(profile.getName(), message, false);
    }
}
