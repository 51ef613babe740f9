// Stand-in for Fabric Loader: finds every fabric.mod.json on the class path and runs its main
// entrypoints.
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOG = LoggerFactory.getLogger("FabricLoader");
    private static boolean loaded;

    /** Mods are loaded once in a process, as their events are static. */
    public static synchronized void loadMods() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                JsonObject mod;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(reader).getAsJsonObject();
                }
                LOG.info("Loading mod {} {}", mod.get("id").getAsString(), mod.get("version").getAsString());
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("main")) {
                    continue;
                }
                for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
                    // Only a plain class name is taken here; Fabric also accepts object entries
                    // naming a language adapter, and class::member references, which fail in this
                    // stub.
                    Class<?> initializer = Class.forName(entrypoint.getAsString());
                    ((ModInitializer) initializer.getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to load mods", e);
        }
    }
}
