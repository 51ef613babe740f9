// Stand-in for fabric-permissions-api's Permissions. No permission mod exists here, so every node
// falls back to the source's op level, as the real API does without one.
package me.lucko.fabric.api.permissions.v0;

import java.util.function.Predicate;

import net.minecraft.class_2168;

public final class Permissions {
    public static Predicate<class_2168> require(String permission, int defaultRequiredLevel) {
        return source -> source.method_9259(defaultRequiredLevel);
    }
}
