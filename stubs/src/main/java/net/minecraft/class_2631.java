// Stand-in for Minecraft's SkullBlockEntity (intermediary class_2631). Its profile fetch asks
// Mojang's profile service, which is not rebuilt here: every lookup completes empty.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class class_2631 {
    /** fetchProfileByUuid */
    public static CompletableFuture<Optional<GameProfile>> method_59539(UUID id) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
