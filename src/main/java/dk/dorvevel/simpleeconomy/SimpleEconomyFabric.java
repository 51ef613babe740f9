/*
 * Connects the mod to Fabric. It registers the server config and builds storage only once that
 * config has loaded; reloads just re-read the config values. Command registration, player joins,
 * end-of-tick and server stopping are all routed to CommandHandler or CommonClass.
 */
package dk.dorvevel.simpleeconomy;

import dk.dorvevel.simpleeconomy.commands.CommandHandler;
import dk.dorvevel.simpleeconomy.config.ServerConfig;

import fuzs.forgeconfigapiport.fabric.api.neoforge.v4.NeoForgeConfigRegistry;
import fuzs.forgeconfigapiport.fabric.api.neoforge.v4.NeoForgeModConfigEvents;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.neoforged.fml.config.ModConfig;

public class SimpleEconomyFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        CommonClass.init();

        NeoForgeConfigRegistry.INSTANCE.register(Constants.MOD_ID, ModConfig.Type.SERVER, ServerConfig.SPEC);

        NeoForgeModConfigEvents.reloading(Constants.MOD_ID).register(reloadingEvent -> {
            ServerConfig.onModConfigEvent();
        });
        // Storage is built here, after onModConfigEvent, so that setupStorage reads the loaded
        // connection string. A reload does not rebuild storage.
        NeoForgeModConfigEvents.loading(Constants.MOD_ID).register(loadingEvent -> {
            ServerConfig.onModConfigEvent();
            CommonClass.setupStorage();
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            CommandHandler.register(dispatcher);
        });
        ServerPlayerEvents.JOIN.register(CommonClass::onPlayerJoin);
        // The tick handler runs at the end of every server tick. Its own counter limits the actual
        // work to once per interval.
        ServerTickEvents.END_SERVER_TICK.register(CommonClass::onServerTick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> CommonClass.stop());
   }
}
