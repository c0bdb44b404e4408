package lib;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Registro de los mensajes del cliente en un fichero, único en el programa.
 * Mientras no se crea con "createSingleton", "instance()" devuelve un
 * registro que no escribe nada.
 */
class MessageLog {
    /**
     * The initial writer is null, so every write is dropped until createSingleton succeeds.
     */
    private static MessageLog singleton = new MessageLog(null);

    private PrintWriter out;

    private MessageLog(PrintWriter out) {
        this.out = out;
    }

    static synchronized void createSingleton(String fileName) throws ChannelException {
        // Only the first successful call opens a file; later calls and file names are ignored.
        if (singleton.out != null)
            return;
        try {
            // Autoflush makes each line reach the file at once, so the file can be read while the
            // program runs.
            singleton = new MessageLog(new PrintWriter(new FileWriter(fileName), true));
        } catch (IOException e) {
            throw new ChannelException("createSingleton: no se puede crear " + fileName);
        }
    }

    static synchronized MessageLog instance() {
        return singleton;
    }

    void output(ProtocolMessages msg) {
        println("Enviado: " + msg);
    }

    void input(ProtocolMessages msg) {
        println("Recibido: " + msg);
    }

    /**
     * Synchronized so that lines from several threads never interleave.
     */
    synchronized void println(String text) {
        if (out != null)
            out.println(text);
    }
}
