// Stand-in for the Minecraft dedicated server's start: runs the server in the working folder while a
// console thread reads standard input. "stop", or the end of input, stops it.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Path;

public class Main {
    public static void main(String[] args) throws InterruptedException {
        MinecraftServer server = new MinecraftServer(Path.of(""), System.out);
        server.start();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
                    String command = line;
                    if (!command.isBlank()) {
                        server.execute(() -> server.runLine(command));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                server.execute(server::halt);
            }
        }, "Server console");
        console.setDaemon(true);
        console.start();
        server.run();
    }
}
