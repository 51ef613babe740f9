// Stand-in for Forge Config API Port's NeoForgeModConfigEvents: a mod's config loading and reloading events.
package fuzs.forgeconfigapiport.fabric.api.neoforge.v4;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.neoforged.fml.config.ModConfig;

public final class NeoForgeModConfigEvents {
    private static final Map<String, Event<Consumer<ModConfig>>> LOADING = new ConcurrentHashMap<>();
    private static final Map<String, Event<Consumer<ModConfig>>> RELOADING = new ConcurrentHashMap<>();

    public static Event<Consumer<ModConfig>> loading(String modId) {
        return LOADING.computeIfAbsent(modId, id -> newEvent());
    }

    public static Event<Consumer<ModConfig>> reloading(String modId) {
        return RELOADING.computeIfAbsent(modId, id -> newEvent());
    }

    private static Event<Consumer<ModConfig>> newEvent() {
        return new Event<>(listeners -> config -> listeners.forEach(listener -> listener.accept(config)));
    }
}
