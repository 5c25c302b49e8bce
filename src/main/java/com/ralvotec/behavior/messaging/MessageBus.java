package com.ralvotec.behavior.messaging;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The loopback message bus: the service listens, the console connects. Each connection is one
 * Conversation, and messages go one a line. A message class with @XmlRootElement goes as its class
 * name, a space and its XML; any other message goes as its toString().
 */
public class MessageBus {
    private static final Logger LOGGER = LogManager.getLogger(MessageBus.class);

    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    private final List<MessageHandler<?>> handlers = new CopyOnWriteArrayList<>();
    private final List<BusConversation> conversations = new CopyOnWriteArrayList<>();
    /**
     * Null for a bus that connected to a listening one.
     */
    private final ServerSocket serverSocket;

    private MessageBus(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /**
     * Listens on 127.0.0.1 at the port; every accepted connection becomes a conversation.
     */
    public static MessageBus listen(int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        MessageBus bus = new MessageBus(serverSocket);
        Thread thread = new Thread(bus::acceptConnections, "MessageBus-accept-" + port);
        thread.setDaemon(true);
        thread.start();
        return bus;
    }

    /**
     * Connects to a bus listening on 127.0.0.1 at the port.
     */
    public static MessageBus connect(int port) throws IOException {
        MessageBus bus = new MessageBus(null);
        bus.open(new Socket(InetAddress.getLoopbackAddress(), port));
        return bus;
    }

    public void register(MessageHandler<?> handler) {
        handlers.add(handler);
    }

    public void removeHandler(MessageHandler<?> handler) {
        handlers.remove(handler);
    }

    /**
     * Sends the message to every open conversation.
     */
    public void send(IMessage message) {
        String line = encode(message);
        if (line == null) {
            return;
        }
        for (BusConversation conversation : conversations) {
            conversation.sendLine(line);
        }
    }

    /**
     * True while listening, or while a connected bus's connection is open.
     */
    public boolean isActive() {
        return serverSocket != null || !conversations.isEmpty();
    }

    private void acceptConnections() {
        while (!serverSocket.isClosed()) {
            try {
                open(serverSocket.accept());
            } catch (IOException e) {
                LOGGER.warn("Accepting a bus connection failed: {}", e.toString());
            }
        }
    }

    private void open(Socket socket) throws IOException {
        BusConversation conversation;
        try {
            conversation = new BusConversation(this, socket);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        LOGGER.debug("Bus connection with {}", socket.getRemoteSocketAddress());
        conversations.add(conversation);
        conversation.start();
    }

    void remove(BusConversation conversation) {
        conversations.remove(conversation);
    }

    /**
     * Hands a received line, if it is a message, to each handler of its handler class.
     */
    @SuppressWarnings("unchecked")
    void receive(Conversation conversation, String line) {
        IMessage message = decode(line);
        if (message == null) {
            return;
        }
        Class<?> handlerClass = message.getHandlerClass();
        for (MessageHandler<?> handler : handlers) {
            if (handler.getClass().equals(handlerClass)) {
                try {
                    ((MessageHandler<IMessage>) handler).handle(conversation, message);
                } catch (RuntimeException e) {
                    LOGGER.warn("Handler {} failed: {}", handlerClass.getName(), e.toString());
                    LOGGER.debug("Stack trace", e);
                }
            }
        }
    }

    /**
     * The line for a message, or null when it can't be written.
     */
    static String encode(IMessage message) {
        Class<?> type = message.getClass();
        if (!type.isAnnotationPresent(XmlRootElement.class)) {
            return message.toString();
        }
        try {
            Marshaller marshaller = context(type).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            StringWriter xml = new StringWriter();
            marshaller.marshal(message, xml);
            // Unformatted XML has line breaks only inside values; escaped, they keep the line whole.
            return type.getName() + " " + xml.toString().replace("\r", "&#13;").replace("\n", "&#10;");
        } catch (JAXBException e) {
            LOGGER.warn("Cannot write {}: {}", type.getName(), e.toString());
            return null;
        }
    }

    /**
     * The message a line holds, or null when the line is no message.
     */
    static IMessage decode(String line) {
        int space = line.indexOf(' ');
        if (space <= 0) {
            return null;
        }
        Class<?> type;
        try {
            type = Class.forName(line.substring(0, space), false, MessageBus.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
        if (!IMessage.class.isAssignableFrom(type) || !type.isAnnotationPresent(XmlRootElement.class)) {
            return null;
        }
        try {
            StreamSource xml = new StreamSource(new StringReader(line.substring(space + 1)));
            return (IMessage) context(type).createUnmarshaller().unmarshal(xml, type).getValue();
        } catch (JAXBException e) {
            LOGGER.warn("Cannot read {}: {}", type.getName(), e.toString());
            return null;
        }
    }

    private static JAXBContext context(Class<?> type) throws JAXBException {
        JAXBContext context = CONTEXTS.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            CONTEXTS.put(type, context);
        }
        return context;
    }
}
