package lib;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * Registro de los mensajes del servidor en un fichero: cada línea nombra al
 * cliente. Los clientes se atienden en varios hilos, así que cada línea se
 * escribe entera, sin mezclarse con otras.
 */
class MessageLogService {
    private PrintWriter out;

    /**
     * Los clientes que el registro conoce: desde su primer mensaje hasta
     * que se desconectan.
     */
    private Set<Integer> clients;

    MessageLogService(String fileName) throws ChannelException {
        try {
            // Autoflush applies to printf too, so every line is on disk as soon as it is written.
            out = new PrintWriter(new FileWriter(fileName), true);
        } catch (IOException e) {
            throw new ChannelException("MessageLogService: no se puede crear " + fileName);
        }
        clients = new HashSet<>();
    }

    void output(int idClient, ProtocolMessages msg) {
        println(idClient, "enviado: " + msg);
    }

    void input(int idClient, ProtocolMessages msg) {
        println(idClient, "recibido: " + msg);
    }

    synchronized void println(int idClient, String text) {
        // add is true only the first time an id is seen. That writes "conectado" just before the
        // client's first logged message, and again if the id returns after removeClient.
        if (clients.add(idClient))
            out.printf("Cliente %d: conectado\n", idClient);
        // Lines end in "\n" on every platform, not the system line separator.
        out.printf("Cliente %d: %s\n", idClient, text);
    }

    synchronized void removeClient(int idClient) {
        clients.remove(idClient);
        // The line is written even if the client had never logged a message.
        out.printf("Cliente %d: desconectado\n", idClient);
    }
}
