package lib;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one socket per client id. Ids start at 1, grow by one per accepted connection and are
 * never reused, even after a client closes.
 */
class ChannelServer {
    /**
     * Dado que las conexiones de los clientes se guardan en una estructura de 
     * datos y se les asigna un número secuencial, código o índice de la conexión 
     * que simplemente servirá para que el cliente pueda identificarse como origen
     * del mensaje y para que el servidor localice el socket cuando va a 
     * reestablecer la comunicación con él.
     */
    private ServerSocket ss;
    private Map<Integer, Socket> msc;
    private int lastId;
    private int totalConn;

    static final int MAX_CONNECTIONS = 15;

    /* Clases que se admiten en los mensajes de los clientes. */
    static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
        "lib.ProtocolMessages;java.lang.*;java.util.*;java.math.*;java.time.*;!*");

    ChannelServer(int serviceId) throws IOException {
        ss = new ServerSocket(serviceId);
        msc = new HashMap<>();
        lastId = 0;
        totalConn = 0;
    }

    int waitForClient() throws IOException, ChannelException {
        Socket sc;

        sc = ss.accept();
        // Counting happens before the limit check, so connection 16 is still accepted, told
        // "NONE!" and closed. closeChannel brings totalConn back down.
        totalConn++;
        lastId++;
        // The socket must be in the map before outChannel, because outChannel finds it by id.
        msc.put(lastId, sc);
        if (totalConn > MAX_CONNECTIONS) {
            try {
                outChannel(lastId, new ProtocolMessages("NONE!"));
                // Gives the client a second to read the refusal before its socket is closed.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                closeChannel(lastId);
            }
            throw new ChannelException("waitForClient: No se admiten más conexiones");
        }
        try {
            outChannel(lastId, new ProtocolMessages("OK!", lastId));
        } catch (IOException e) {
            closeChannel(lastId);
            throw e;
        }

        return lastId;
    }

    Object inChannel(int idClient) throws IOException, ChannelException, ClassNotFoundException {
        Socket s = msc.get(idClient);
        ObjectInputStream buffer;
        Object obj;

        if (s == null)
    	    throw new ChannelException("inChannel server: socket del cliente" + Integer.toString(idClient)+ " no encontrado");
        // A new ObjectInputStream is created for each message, matching the new ObjectOutputStream
        // in outChannel. Each one reads the stream header written by its peer, so both sides must
        // use one stream per message.
        buffer = new ObjectInputStream(s.getInputStream());
        // The filter must be set before readObject. Classes outside the listed packages are
        // rejected while the message is being read.
        buffer.setObjectInputFilter(FILTER);
        obj = buffer.readObject();
        return obj;
    }

    void outChannel(int idClient, Object obj) throws IOException, ChannelException {
    	Socket s = msc.get(idClient);
    	ObjectOutputStream buffer;

    	if (s == null)
    		throw new ChannelException("outChannel server: socket del cliente" + Integer.toString(idClient)+ " no encontrado");
    	buffer = new ObjectOutputStream(s.getOutputStream());
    	buffer.writeObject(obj);
    }

    boolean closed(int idClient) {
        if(msc.get(idClient) == null)
            return true;
        return false;
    }

    void closeChannel(int idClient) throws IOException {
        Socket sc;

    	// idClient must be open. remove returns null for an id that is not in the map.
    	sc = msc.remove(idClient);
        sc.close();
        totalConn--;
    }

    int IdChannel() throws ChannelException {
        if(ss == null)
            throw new ChannelException();
        // The service id is the local TCP port the server listens on.
        return ss.getLocalPort();
    }
}
