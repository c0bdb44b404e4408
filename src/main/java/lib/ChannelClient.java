package lib;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * El extremo del cliente de ChannelServer: conecta con el servidor y lee su
 * saludo, "OK!(id)" con el identificador de la sesión o "NONE!" si el
 * servidor no admite más conexiones.
 */
class ChannelClient {
    private Socket sc;
    private int idSesion;

    ChannelClient(String server, int idService) throws IOException, ChannelException {
        ProtocolMessages msg;

        // The service id is the server's TCP port.
        sc = new Socket(server, idService);
        try {
            // The first object the server sends is its greeting.
            msg = (ProtocolMessages) inChannel();
        } catch (ClassNotFoundException e) {
            // The socket is closed before failing, so a refused or broken greeting leaves no open
            // connection.
            close();
            throw new ChannelException("ChannelClient: saludo del servidor no válido");
        }
        if (!msg.getId().equals("OK!")) {
            close();
            throw new ChannelException("ChannelClient: el servidor no admite más conexiones");
        }
        // The session id is the greeting's first argument; sessions are numbered 1, 2, … in
        // connection order.
        idSesion = (int) msg.getArgs()[0];
    }

    Object inChannel() throws IOException, ClassNotFoundException {
        // A new stream per read expects a stream header before every object. outChannel likewise
        // writes one per object, so both ends must keep this pairing.
        ObjectInputStream buffer = new ObjectInputStream(sc.getInputStream());

        return buffer.readObject();
    }

    void outChannel(Object obj) throws IOException {
        ObjectOutputStream buffer = new ObjectOutputStream(sc.getOutputStream());

        buffer.writeObject(obj);
    }

    void close() throws IOException {
        sc.close();
    }

    int IdSesion() {
        return idSesion;
    }
}
