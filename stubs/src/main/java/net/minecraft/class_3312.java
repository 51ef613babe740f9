// Stand-in for Minecraft's UserCache (intermediary class_3312): every profile seen joining, kept in
// usercache.json so that names are known after a restart.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class class_3312 {
    private final Map<UUID, GameProfile> profiles = new ConcurrentHashMap<>();
    private final Path file;

    public class_3312(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) {
                // Entries here carry no expiry, whereas Minecraft writes and honours an expiresOn
                // date.
                for (JsonElement entry : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                    JsonObject profile = entry.getAsJsonObject();
                    UUID id = UUID.fromString(profile.get("uuid").getAsString());
                    profiles.put(id, new GameProfile(id, profile.get("name").getAsString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** add */
    public void method_14508(GameProfile profile) {
        profiles.put(profile.getId(), profile);
        JsonArray entries = new JsonArray();
        profiles.values().forEach(known -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", known.getName());
            entry.addProperty("uuid", known.getId().toString());
            entries.add(entry);
        });
        try {
            Files.writeString(file, entries.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** getByUuid */
    public Optional<GameProfile> method_14512(UUID id) {
        return Optional.ofNullable(profiles.get(id));
    }

    /** findByName, in any case */
    public Optional<GameProfile> findByName(String name) {
        // Only cached profiles are found here; Minecraft's user cache asks the profile service
        // about a name it lacks or whose entry expired.
        return profiles.values().stream().filter(profile -> profile.getName().equalsIgnoreCase(name)).findFirst();
    }
}
