package lib;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Locale;

public class CommClient {
    private ChannelClient channel;

    static final String DEFAULT_HOST_NAME = "localhost";
    static final int DEFAULT_PORT = 5000;

    public CommClient() throws UnknownHostException, IOException, ChannelException {
    	this(DEFAULT_HOST_NAME, DEFAULT_PORT);
    }

    public CommClient(String server, int idService) throws IOException, ChannelException {
        // Thread id 1 is taken as the main thread. Built from any other thread, the client refuses
        // to start.
        if (Thread.currentThread().getId() != 1)
            throw new IOException("Invocación fuera del hilo principal");
        channel = new ChannelClient(server, idService);
        // This changes the default locale for the whole JVM, not just this client.
        Locale.setDefault(new Locale("en")); // Dot as separator in the decimal part
        		// of real numbers.
    }

    public void disconnect() {
        // With no arguments the message id is "EXIT!". The server closes the session on it and
        // sends no reply, so the channel is closed right after sending.
        ProtocolMessages msg = new ProtocolMessages();

        try {
            sendEvent(msg);
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        	// No debería producirse esta excepción ... Depuración
        	System.out.println("Desconexión brusca del cliente");
			e.printStackTrace();
		}
    }

    /**
     * Procesa el mensaje recibido como respuesta a un evento enviado.
     * @return El objeto devuelto como "OK!"
     * @throws IOException
     * @throws Exception Cualquier excepción que se produzca como resultado del proceso requerido.
     */
    public Object processReply(ProtocolMessages msg) throws IOException, Exception {

        // "OK!" carries the result in args[0], and "Exception!" carries the server-side exception.
        // Any other id is an internal error.
        switch (msg.getId()) {
        case "OK!":
        	// ProtocolMessages stores empty arguments as null. A reply built as "OK!" with new
        	// Object[1] has length 1, so it returns null instead of failing here.
        	if (msg.getArgs() == null || msg.getArgs().length == 0)
        		throw new Exception(msg.getId() + " sin respuesta");
            return msg.getArgs()[0];
        case "Exception!":
            // The exception raised on the server is rethrown to the caller on the client.
            throw (Exception) msg.getArgs()[0];
        }
        throw new IOException("processReply: error interno");
    }

    /**
     * Lee un objeto del buffer del canal.
     * @return El mensaje leído.
     * @throws UnknownOperation La operación no estaba en la tabla de operaciones_cliente.
     * @throws ClassNotFoundException Error en el objeto leído, no es de la clase ProtocolMessages.
     * @throws IOException
     */
    public ProtocolMessages waitReply() throws UnknownOperation, ClassNotFoundException, IOException, ChannelException {
        ProtocolMessages msg;
        Object obj;

        obj = channel.inChannel();
        if (!(obj instanceof ProtocolMessages)) {
        	MessageLog.instance().println("Error! The object is not of class ProtocolMessages");
            throw new ClassNotFoundException("waitReply: clase del objeto no encontrada");
        }
        
        msg = (ProtocolMessages) obj;
        MessageLog.instance().input(msg);
        return msg;
    }

    public void	sendEvent(ProtocolMessages msg) throws IOException, ChannelException {
    	// The message is logged before sending, so the log shows it even when the send fails.
    	MessageLog.instance().output(msg);
        channel.outChannel(msg);
    }

	public int clientID() throws ChannelException {
		return channel.IdSesion();
	}

	public void activateMessageLog() throws ChannelException {
		// The file name comes from the session id, e.g. session 3 gives "Client_3.log".
		MessageLog.createSingleton(String.format("Client_%d.log", clientID()));
	}

}
