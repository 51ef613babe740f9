// Stand-in for Forge Config API Port's NeoForgeConfigRegistry: the configs that mods register, loaded
// by the server as it starts and read again when their file changes.
package fuzs.forgeconfigapiport.fabric.api.neoforge.v4;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class NeoForgeConfigRegistry {
    public static final NeoForgeConfigRegistry INSTANCE = new NeoForgeConfigRegistry();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public void register(String modId, ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    /** For the server: loads every config (all are SERVER configs) from {@code configDir}. */
    public void loadServerConfigs(Path configDir) {
        configs.forEach(config -> config.load(configDir));
    }

    /** For the server: reads again every config whose file changed. */
    public void reloadChanged() {
        configs.forEach(ModConfig::reloadIfChanged);
    }
}
