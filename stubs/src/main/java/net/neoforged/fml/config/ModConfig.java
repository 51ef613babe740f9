// Stand-in for NeoForge's ModConfig: one mod's config file, read and written as TOML with night-config.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import fuzs.forgeconfigapiport.fabric.api.neoforge.v4.NeoForgeModConfigEvents;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type {
        SERVER
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;
    private Path file;
    /** The file's text as last read or written, to tell an edit on disk. */
    private String loadedText;

    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public String getFileName() {
        return modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    /** Reads the file in {@code configDir}, writing what is missing or invalid, then fires loading. */
    public void load(Path configDir) {
        file = configDir.resolve(getFileName());
        read(false);
        NeoForgeModConfigEvents.loading(modId).invoker().accept(this);
    }

    /** Reads the file again if it changed on disk since the last read, then fires reloading. */
    public void reloadIfChanged() {
        if (read(true)) {
            NeoForgeModConfigEvents.reloading(modId).invoker().accept(this);
        }
    }

    private boolean read(boolean onlyIfChanged) {
        try {
            String text = Files.exists(file) ? Files.readString(file) : "";
            if (onlyIfChanged && text.equals(loadedText)) {
                return false;
            }
            // Insertion order, so a new file lists the values as the spec defines them.
            CommentedConfig data = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
            new TomlParser().parse(text, data, ParsingMode.REPLACE);
            if (spec.correct(data, getFileName())) {
                text = new TomlWriter().writeToString(data);
                Files.createDirectories(file.getParent());
                Files.writeString(file, text);
            }
            loadedText = text;
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
