/*
 * Exercises MessageBus inside the test JVM. Each test registers a SyncFolderCommandResultWaiter
 * for a request id on a listening bus, then sends messages to it either through a connecting bus
 * or as raw text over a socket. The waiter reporting a received result is the sign that the bus
 * parsed and dispatched the message.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvotec.behavior.messaging.MessageBus;
import com.ralvotec.model.SyncEvent;
import com.ralvotec.sync.messaging.RefreshOverlayMessage;
import com.ralvotec.sync.messaging.SyncEventMessage;
import com.ralvotec.sync.messaging.SyncFolderCommandResultMessage;
import com.ralvotec.sync.messaging.SyncFolderCommandResultWaiter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class MessageBusTest {
    final int port;
    final MessageBus service;

    /**
     * JUnit makes a new instance for each test method, so each test gets its own port and its own
     * listening bus.
     */
    MessageBusTest() throws Exception {
        port = Machine.freePort();
        service = MessageBus.listen(port);
    }

    /** A waiter for the request id, registered on the listening bus. */
    SyncFolderCommandResultWaiter waiter(long id) {
        SyncFolderCommandResultWaiter waiter = new SyncFolderCommandResultWaiter(id);
        service.register(waiter);
        return waiter;
    }

    @Test
    void jaxbMessageReachesHandlerOnOtherSide() throws Exception {
        SyncFolderCommandResultWaiter waiter = waiter(7);
        // The request id 7 matches the waiter, so this message is the one that marks it received.
        MessageBus.connect(port).send(new SyncFolderCommandResultMessage(7, true));
        Machine.await("the result", waiter::isReceived);
        assertTrue(waiter.isSuccessful());
    }

    @Test
    void textMessageArrivesAsItsLine() throws Exception {
        SyncFolderCommandResultWaiter waiter = waiter(3);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // The read timeout keeps readLine from blocking past TIMEOUT_MS if no line arrives.
            socket.setSoTimeout((int) Machine.TIMEOUT_MS);
            // A JAXB line on the wire; once handled, the bus knows this connection.
            socket.getOutputStream().write(("com.ralvotec.sync.messaging.SyncFolderCommandResultMessage "
                    + "<syncFolderCommandResultMessage requestId=\"3\" successful=\"true\"/>\n")
                    .getBytes(StandardCharsets.UTF_8));
            // The send below comes only after this wait, so the bus already knows the connection
            // it must write to.
            Machine.await("the result", waiter::isReceived);
            // Sent from the listening side; it reaches the raw socket as the plain text line
            // "refresh " followed by the path, which keeps its space without any quoting.
            service.send(new RefreshOverlayMessage(Path.of("/tmp/a b/c.txt")));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("refresh /tmp/a b/c.txt", in.readLine());
        }
    }

    @Test
    void messageWithoutHandlerIsIgnored() throws Exception {
        SyncFolderCommandResultWaiter waiter = waiter(5);
        MessageBus console = MessageBus.connect(port);
        // The listening bus has no handler for this message type; it is sent first, so the waiter
        // getting the later result shows the bus went on after ignoring it.
        console.send(new SyncEventMessage(SyncEvent.SYNCED));
        console.send(new SyncFolderCommandResultMessage(5, true));
        Machine.await("the result", waiter::isReceived);
        assertTrue(waiter.isSuccessful());
    }
}
