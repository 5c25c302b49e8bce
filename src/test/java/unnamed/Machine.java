/*
 * Runs the sync service and its console as separate java processes, using this JVM's java binary
 * and class path and passing each the machine's settings file. A daemon thread copies each
 * process's merged output, line by line, into a thread-safe list that the tests poll. The
 * constructor writes the settings once. startService must come before startConsole, because the
 * console is started only after the service's bus port accepts a connection. setting and command
 * write lines to the two processes' standard input. Every wait polls every 100 ms until
 * TIMEOUT_MS, and close forcibly ends every process started.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One machine of a test: a settings file, and the sync service and its console, each run as a
 * user runs them, in a process of its own.
 */
final class Machine implements AutoCloseable {
    /**
     * One minute; bounds every wait that does not take its own timeout.
     */
    static final long TIMEOUT_MS = 60_000;

    final Path dir;
    final Path home;
    final Path settings;
    final int port;
    /**
     * Every started process is kept so that close can end them all.
     */
    private final List<Process> processes = new ArrayList<>();
    private Process service;
    private Process console;
    /**
     * Copy-on-write, because the reader threads append lines while test threads read them by index
     * and scan them.
     */
    final List<String> serviceLines = new CopyOnWriteArrayList<>();
    final List<String> consoleLines = new CopyOnWriteArrayList<>();

    /** A machine under base/id, syncing with the store folder; extra lines go into its settings. */
    Machine(Path base, String id, Path store, String... extra) throws IOException {
        dir = Files.createDirectories(base.resolve(id));
        home = Files.createDirectories(dir.resolve("home"));
        settings = dir.resolve("settings.properties");
        // The port is chosen here and written as BUS_PORT, so startConsole and tests that open
        // their own socket know where the service listens.
        port = freePort();
        // Every machine uses the same user name, password and key, so all machines share the
        // user's area of the store; only the machine id differs.
        List<String> lines = new ArrayList<>(List.of(
                "SERVER_URL=" + store.toUri(), "USERNAME=alice", "PASSWORD=secret",
                "MACHINE_IDENTIFIER=" + id, "ENCRYPTION_KEY=test passphrase",
                "SYNC_FOLDER_PARENT=" + home, "BUS_PORT=" + port));
        // Extra lines go after the defaults.
        lines.addAll(List.of(extra));
        Files.write(settings, lines);
    }

    Path root() {
        // The sync root is a fixed-name folder directly under home.
        return home.resolve("FileHopper");
    }

    Machine startService() {
        service = start(SyncService.class, serviceLines);
        return this;
    }

    /** Starts the console once the service's bus port takes connections. */
    Machine startConsole() {
        // The socket is closed as soon as it connects; a successful connect is only the sign that
        // the service is listening.
        await("the bus port " + port, () -> {
            try (java.net.Socket socket = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), port)) {
                return true;
            } catch (IOException ex) {
                return false;
            }
        });
        console = start(SyncConsole.class, consoleLines);
        return this;
    }

    /** Hands a NAME=VALUE line to the service's standard input. */
    void setting(String line) {
        write(service, line);
    }

    /** Types a command into the console. */
    void command(String line) {
        write(console, line);
    }

    /** Waits for a console line equal to text, at or after the given index; returns its index. */
    int awaitConsole(String text, int from) {
        // Each poll rescans from `from`, and the first match's index is returned so that it can
        // serve as the start of the next wait.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            for (int i = from; i < consoleLines.size(); i++) {
                if (consoleLines.get(i).equals(text)) {
                    return i;
                }
            }
            sleep();
        }
        // Fails the test with the whole console output so the missing line can be seen.
        throw new AssertionError("console never printed '" + text + "' after line " + from + ": " + consoleLines);
    }

    /** Waits for a service line matching the regular expression somewhere in it. */
    boolean awaitServiceLine(String regex, int from, long timeoutMs) {
        // Unlike awaitConsole, this returns false on timeout, so a test can assert that a line
        // does not appear within a short window; find matches the pattern anywhere in the line.
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regex);
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (int i = from; i < serviceLines.size(); i++) {
                if (pattern.matcher(serviceLines.get(i)).find()) {
                    return true;
                }
            }
            sleep();
        }
        return false;
    }

    /** Waits until the condition holds. */
    static void await(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // The condition is checked before the clock, so it is evaluated at least once and a
        // condition that already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep();
        }
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed before returning, so the
        // port is free again for whoever binds it next.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private Process start(Class<?> main, List<String> output) {
        try {
            // The settings file path is the only program argument.
            Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), main.getName(), settings.toString())
                    .redirectErrorStream(true).start();
            processes.add(process);
            // The loop ends at end of stream, when the process exits, or on an IOException.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        output.add(line);
                    }
                } catch (IOException ignored) {
                    // the process ended
                }
            });
            // A daemon thread, so a reader still blocked on a live process does not keep the test
            // JVM running.
            reader.setDaemon(true);
            reader.start();
            return process;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static void write(Process process, String line) {
        try {
            OutputStream in = process.getOutputStream();
            // The newline ends the line that the process reads.
            in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            // Without the flush the line could stay in the pipe's buffer and never reach the
            // process.
            in.flush();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    static void sleep() {
        ThreadUtils.sleep(100);
    }

    @Override
    public void close() {
        // Processes are ended forcibly without waiting for them to exit.
        processes.forEach(Process::destroyForcibly);
    }
}
