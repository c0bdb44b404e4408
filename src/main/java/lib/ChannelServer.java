package lib;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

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

    ChannelServer(int serviceId) throws IOException {
        ss = new ServerSocket(serviceId);
        msc = new HashMap<>();
        lastId = 0;
        totalConn = 0;
    }

    int waitForClient() throws IOException, ChannelException {
        Socket sc;

        sc = ss.accept();
        totalConn++;
        lastId++;
        msc.put(lastId, sc);
        if (totalConn > MAX_CONNECTIONS) {
            outChannel(lastId, new ProtocolMessages("NONE!"));
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            msc.remove(lastId).close();
            totalConn--;
            throw new ChannelException("waitForClient: No se admiten más conexiones");
        }
        outChannel(lastId, new ProtocolMessages("OK!", lastId));

        return lastId;
    }

    Object inChannel(int idClient) throws IOException, ChannelException, ClassNotFoundException {
        Socket s = msc.get(idClient);
        ObjectInputStream buffer;
        Object obj;

        if (s == null)
    	    throw new ChannelException("inChannel server: socket del cliente" + Integer.toString(idClient)+ " no encontrado");
        buffer = new ObjectInputStream(s.getInputStream());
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

    	sc = msc.remove(idClient);
        sc.close();
        totalConn--;
    }

    int IdChannel() throws ChannelException {
        if(ss == null)
            throw new ChannelException();
        return ss.getLocalPort();
    }
}
