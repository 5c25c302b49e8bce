/*
 * Wraps one socket of the message bus in UTF-8 line I/O and feeds each received line to
 * MessageBus.receive along with this conversation, so handlers can reply on it. The constructor
 * only opens the streams, and no lines are read until start runs. Outgoing messages pass through
 * MessageBus.encode and the synchronized sendLine. A finished read, a failed read or a failed
 * write all end in close, which marks the conversation inactive, closes the socket and takes it
 * out of the bus's list.
 */
package com.ralvotec.behavior.messaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One socket of the bus. A daemon thread reads its lines; a closed connection leaves the bus.
 */
class BusConversation implements Conversation {
    private static final Logger LOGGER = LogManager.getLogger(BusConversation.class);

    private final MessageBus bus;
    private final Socket socket;
    private final BufferedReader reader;
    private final Writer writer;
    /**
     * Volatile because close may run on the reader thread or on any sending thread, while the
     * other threads read the flag.
     */
    private volatile boolean active = true;

    BusConversation(MessageBus bus, Socket socket) throws IOException {
        this.bus = bus;
        this.socket = socket;
        this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        this.writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
    }

    void start() {
        // The thread name carries the remote port, so each connection's reader can be told apart
        // in logs and dumps.
        Thread thread = new Thread(this::readLines, "MessageBus-" + socket.getPort());
        thread.setDaemon(true);
        thread.start();
    }

    private void readLines() {
        try {
            String line;
            // readLine returns null when the peer closes its end, which ends the loop normally.
            while ((line = reader.readLine()) != null) {
                bus.receive(this, line);
            }
        } catch (IOException e) {
            // After close the socket is already shut, so the resulting read exception is expected
            // and is not logged.
            if (active) {
                LOGGER.debug("Bus connection broke: {}", e.toString());
            }
        } finally {
            // Runs for end of stream and for errors alike, so the conversation always leaves the
            // bus when reading stops.
            close();
        }
    }

    @Override
    public void send(IMessage message) {
        String line = MessageBus.encode(message);
        // A null line means encoding failed and was already logged, so nothing is sent.
        if (line != null) {
            sendLine(line);
        }
    }

    /**
     * Synchronized, so lines from several threads don't interleave.
     */
    synchronized void sendLine(String line) {
        // After close, sends are dropped without error.
        if (!active) {
            return;
        }
        try {
            writer.write(line);
            writer.write('\n');
            // The writer is buffered, so each line is flushed at once or the peer would not see it
            // yet.
            writer.flush();
        } catch (IOException e) {
            LOGGER.debug("Bus write failed: {}", e.toString());
            close();
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void removeHandler(MessageHandler<?> handler) {
        bus.removeHandler(handler);
    }

    void close() {
        // Cleared before the socket closes, so the reader thread's exception counts as expected.
        active = false;
        try {
            socket.close();
        } catch (IOException e) {
            LOGGER.debug("Closing a bus connection failed: {}", e.toString());
        }
        // Once removed, MessageBus.send no longer writes to this conversation.
        bus.remove(this);
    }
}
