// Stand-in for Minecraft's dedicated server under Fabric: players, commands, config and ticks,
// driven by console lines. Messages are printed as "[recipient] text", errors marked "error:".
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fuzs.forgeconfigapiport.fabric.api.neoforge.v4.NeoForgeConfigRegistry;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.ModLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_5250;

public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();
    private final class_3312 userCache;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final class_2168 console = new class_2168(this, "Server", 4, null);
    private final Path runDirectory;
    private final PrintStream out;
    private volatile boolean running = true;
    private int ticks;

    public MinecraftServer(Path runDirectory, PrintStream out) {
        this.runDirectory = runDirectory;
        this.out = out;
        this.userCache = new class_3312(runDirectory.resolve("usercache.json"));
    }

    /** getPlayerManager */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** getUserCache */
    public class_3312 method_3793() {
        return userCache;
    }

    /** Queues work for the server thread; the next tick runs it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Loads the mods, builds the commands and loads the SERVER configs (world/serverconfig). */
    public void start() {
        ModLoader.loadMods();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
        NeoForgeConfigRegistry.INSTANCE.loadServerConfigs(runDirectory.resolve("world").resolve("serverconfig"));
    }

    /** Ticks 20 times a second on the calling thread until {@link #halt()}, then stops. */
    public void run() throws InterruptedException {
        while (running) {
            long next = System.nanoTime() + 50_000_000L;
            tick();
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
        stop();
    }

    public void halt() {
        running = false;
    }

    /** Runs the queued work, then the end-tick listeners; once a second, edited config files are read. */
    public void tick() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        if (++ticks % 20 == 0) {
            NeoForgeConfigRegistry.INSTANCE.reloadChanged();
        }
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    /** A console line: {@code join NAME}, {@code leave NAME}, {@code as NAME COMMAND}, or a command. */
    public void runLine(String line) {
        String[] words = line.trim().split(" +", 3);
        if (words.length == 2 && words[0].equals("join")) {
            join(words[1]);
        } else if (words.length == 2 && words[0].equals("leave")) {
            playerManager.method_14571().removeIf(player -> player.method_7334().getName().equals(words[1]));
        } else if (words.length == 3 && words[0].equals("as")) {
            playerManager.method_14571().stream()
                    .filter(player -> player.method_7334().getName().equals(words[1])).findFirst()
                    .ifPresentOrElse(player -> runCommand(new class_2168(this, words[1], 0, player), words[2]),
                            () -> print("Server", class_2561.method_43470(words[1] + " is not online"), true));
        } else {
            runCommand(console, line.trim());
        }
    }

    /** Brings a player online with their offline-mode UUID, as a server without Mojang's sign-in does. */
    private void join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        class_3222 player = new class_3222(this, profile);
        userCache.method_14508(profile);
        playerManager.method_14571().removeIf(online -> online.method_7334().getId().equals(id));
        playerManager.method_14571().add(player);
        ServerPlayerEvents.JOIN.invoker().onJoin(player);
    }

    private void runCommand(class_2168 source, String command) {
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        }
    }

    /** Shows a message to its recipient; a part that runs a command when clicked shows that command. */
    public void print(String recipient, class_2561 message, boolean error) {
        out.println("[" + recipient + "] " + (error ? "error: " : "") + ((class_5250) message).render(true));
    }
}
