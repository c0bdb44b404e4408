/*
 * Registers three operations on one list of texts, then accepts clients forever and starts a
 * thread for each one. Each thread reads its client's events and lets processEvent apply the
 * registered operation to the shared list. It sends back any non-null reply until the channel
 * closes.
 */
package example;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lib.ChannelException;
import lib.CommServer;
import lib.ProtocolMessages;

/**
 * Ejemplo de servidor: una lista de textos con las operaciones "añadir"
 * (acción con respuesta), "leer" (función) y "vaciar" (acción 'oneway').
 * Cada cliente se atiende en su propio hilo.
 */
public class Server {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws IOException, ChannelException {
        CommServer server = new CommServer();
        List<String> textos = new ArrayList<>();

        server.activateMessageLog();
        // Each lambda receives the object given to processEvent (here the list) and the message
        // arguments. An argument of the wrong type throws ClassCastException, which the tests show
        // reaching the client.
        server.addAction("añadir", (o, a) -> ((List<String>) o).add((String) a[0]));
        server.addFunction("leer", (o, a) -> ((List<String>) o).get((int) a[0]));
        // The final true makes the action oneway, and the tests expect no reply for it.
        server.addAction("vaciar", (o, a) -> ((List<String>) o).clear(), true);
        while (true) {
            try {
                int idClient = server.waitForClient();
                new Thread(() -> atender(server, idClient, textos)).start();
            } catch (ChannelException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    private static void atender(CommServer server, int idClient, List<String> textos) {
        ProtocolMessages reply;

        try {
            while (!server.closed(idClient)) {
                reply = server.processEvent(idClient, textos, server.waitEvent(idClient));
                if (reply != null)
                    server.sendReply(idClient, reply);
            }
        } catch (IOException | ClassNotFoundException | ChannelException e) {
            System.out.println("Cliente " + idClient + ": " + e.getMessage());
        }
    }
}
