/*
 * Each test starts a CommServer on a free local port with three list operations. An accept loop
 * runs in a daemon thread and starts one more daemon per client, and the test talks to the server
 * through CommClient. The client threads report back through shared fields: the synchronized list,
 * a counter of refused accepts and the last exception that ended a client thread. waitUntil polls
 * for effects that happen on server threads, and both log files are deleted after each test.
 */
package lib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Un servidor real en localhost (puerto libre), con su bucle en otro hilo
 * y un hilo por cliente, sobre una lista de textos.
 */
class CommTest {
    private CommServer server;
    /**
     * Synchronized because the client threads and the test thread both use the list.
     */
    private final List<String> textos = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger refused = new AtomicInteger();
    /**
     * Holds the exception that ended a client thread, so a test can check failures that happen on
     * the server side.
     */
    private final AtomicReference<Exception> failure = new AtomicReference<>();
    private Path serverLog;
    /**
     * Each of these tests makes its first connection the only one that logs, and that connection
     * has session id 1.
     */
    private final Path clientLog = Path.of("Client_1.log");

    @BeforeEach
    @SuppressWarnings("unchecked")
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port. IdComm returns it, and both connect and the
        // server log name use it.
        server = new CommServer(0);
        server.addFunction("leer", (o, a) -> ((List<String>) o).get((int) a[0]));
        server.addAction("añadir", (o, a) -> ((List<String>) o).add((String) a[0]));
        server.addAction("vaciar", (o, a) -> ((List<String>) o).clear(), true);
        serverLog = Path.of("Servicio_" + server.IdComm() + ".log");
        // Daemon threads let the JVM exit while they are still blocked in accept or read. An
        // IOException ends the accept loop.
        startDaemon(() -> {
            while (true) {
                try {
                    int id = server.waitForClient();
                    startDaemon(() -> serve(id));
                } catch (ChannelException e) {
                    refused.incrementAndGet();
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    @AfterEach
    void removeLogs() throws IOException {
        Files.deleteIfExists(serverLog);
        Files.deleteIfExists(clientLog);
    }

    private static void startDaemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void serve(int id) {
        try {
            while (!server.closed(id)) {
                ProtocolMessages reply = server.processEvent(id, textos, server.waitEvent(id));
                if (reply != null)
                    server.sendReply(id, reply);
            }
        } catch (Exception e) {
            failure.set(e); // El cliente cerró sin "EXIT!" o su mensaje no se admite.
        }
    }

    private CommClient connect() throws Exception {
        return new CommClient("localhost", server.IdComm());
    }

    /**
     * Sends a request and returns what processReply makes of the reply. Errors the server reports
     * are thrown here as exceptions.
     */
    private static Object call(CommClient c, String id, Object... args) throws Exception {
        c.sendEvent(new ProtocolMessages(id, args));
        return c.processReply(c.waitReply());
    }

    /**
     * Polls up to 100 times every 50 ms (about 5 s), then checks once more, so a timeout fails the
     * test.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++)
            Thread.sleep(50);
        assertTrue(condition.call());
    }

    @Test
    void functionResultComesBack() throws Exception {
        textos.add("hola");
        assertEquals("hola", call(connect(), "leer", 0));
    }

    @Test
    void repliedActionAnswersNullAndOnewayAnswersNothing() throws Exception {
        CommClient c = connect();

        assertNull(call(c, "añadir", "a"));
        // The oneway message is sent without waiting. The next call's reply shows it was applied
        // first, because "b" ends up at index 0.
        c.sendEvent(new ProtocolMessages("vaciar"));
        assertNull(call(c, "añadir", "b"));
        assertEquals("b", call(c, "leer", 0));
    }

    @Test
    void errorsCrossTheWire() throws Exception {
        CommClient c = connect();

        // The list is empty, so index 0 fails. 1 is not a String. "borrar" is not registered.
        assertThrows(IndexOutOfBoundsException.class, () -> call(c, "leer", 0));
        assertThrows(ClassCastException.class, () -> call(c, "añadir", 1));
        assertThrows(UnknownOperation.class, () -> call(c, "borrar"));
        // A reply of OK! with no argument throws with this message, and NONE! throws IOException.
        assertEquals("OK! sin respuesta",
                assertThrows(Exception.class, () -> c.processReply(new ProtocolMessages("OK!"))).getMessage());
        assertThrows(IOException.class, () -> c.processReply(new ProtocolMessages("NONE!")));
    }

    @Test
    void clientsGetSessionIdsInOrder() throws Exception {
        assertEquals(1, connect().clientID());
        assertEquals(2, connect().clientID());
    }

    /**
     * Filling every slot makes the next connection fail on both sides. The failed attempt still
     * uses up an id, so after client 1 leaves the next id is MAX_CONNECTIONS + 2 (ids 1 to
     * MAX_CONNECTIONS, one refused, then this one).
     */
    @Test
    void sixteenthClientIsRefusedUntilOneLeaves() throws Exception {
        List<CommClient> clients = new ArrayList<>();

        for (int i = 0; i < ChannelServer.MAX_CONNECTIONS; i++)
            clients.add(connect());
        assertThrows(ChannelException.class, this::connect);
        waitUntil(() -> refused.get() == 1);
        clients.get(0).disconnect();
        // Waits until the server has closed session 1, freeing its slot, before connecting again.
        waitUntil(() -> server.closed(1));
        assertEquals(ChannelServer.MAX_CONNECTIONS + 2, connect().clientID());
    }

    @Test
    void disconnectClosesTheChannelAndTheLogForgetsTheClient() throws Exception {
        server.activateMessageLog();
        CommClient c = connect();
        call(c, "añadir", "a");
        assertFalse(server.closed(1));
        c.disconnect();
        // The disconnection is handled on a server thread, so the test waits for its log line.
        waitUntil(() -> Files.readString(serverLog).endsWith("Cliente 1: desconectado\n"));
        assertTrue(server.closed(1));
    }

    @Test
    void messageLogsWriteEachMessageOnlyOnceActivated() throws Exception {
        CommClient c = connect();

        call(c, "añadir", "a");
        // No server log file exists until logging is activated.
        assertFalse(Files.exists(serverLog));
        server.activateMessageLog();
        c.activateMessageLog();
        call(c, "leer", 0);
        assertEquals(List.of("Enviado: leer(0)", "Recibido: OK!(\"a\")"), Files.readAllLines(clientLog));
        // The server log writes "conectado" with the first message it logs for a client, even
        // though this client connected earlier.
        assertEquals(List.of("Cliente 1: conectado", "Cliente 1: recibido: leer(0)",
                "Cliente 1: enviado: OK!(\"a\")"), Files.readAllLines(serverLog));
    }

    @Test
    void serverTracesOnStandardOutput() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();

        // Captures standard output. The finally block restores it even if the test fails.
        System.setOut(new PrintStream(trace, true, UTF_8));
        try {
            server.addAction("nada", (o, a) -> {}, true);
            CommClient c = connect();
            assertThrows(UnknownOperation.class, () -> call(c, "borrar"));
            c.disconnect();
            waitUntil(() -> trace.toString(UTF_8).contains("se ha desconectado"));
        } finally {
            System.setOut(stdout);
        }
        String text = trace.toString(UTF_8);
        assertTrue(text.contains("Registrada la operación nada ('oneway': no se espera respuesta)\n"), text);
        assertTrue(text.contains("-- Conectado el cliente 1.\n"), text);
        assertTrue(text.contains("-- Esperando por un cliente ... \n"), text);
        assertTrue(text.contains("[Cliente 1] -- Procesando el evento recibido: borrar()\n"
                + "[Cliente 1] \t\tOperación desconocida.\n"), text);
        assertTrue(text.contains("[Cliente 1] \t\tEl cliente 1 se ha desconectado.\n"), text);
    }

    @Test
    void messagesKeepIdAndArgumentsWhenSerialized() throws Exception {
        // The arguments mix a string, a number, null and an exception, to check how each one is
        // printed and serialized.
        ProtocolMessages msg = new ProtocolMessages("id", "text", 1, null, new UnknownOperation());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        assertEquals("id(\"text\", 1, null, UnknownOperation)", msg.toString());
        new ObjectOutputStream(bytes).writeObject(msg);
        ProtocolMessages read = (ProtocolMessages) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(msg.toString(), read.toString());
        assertEquals("EXIT!()", new ProtocolMessages().toString());

        // An argument of a test class makes the server's read fail, and the exception that ends
        // that client's thread is kept in failure.
        connect().sendEvent(new ProtocolMessages("añadir", new Punto(1, 2)));
        waitUntil(() -> failure.get() instanceof InvalidClassException);
    }

    /** Una clase de la aplicación, que el servidor no admite en un mensaje. */
    record Punto(int x, int y) implements Serializable {}
}
