package lib;

import java.io.IOException;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import optional.Trace;

/**
 * Dispatches each client message, by its id, to the function or action registered for it, and
 * builds the reply.
 */
public class CommServer {
	/**
	 * El mapa de funciones anónimas, indexado por el identificador del mensaje.
	 */
	private Map<String, SimpleImmutableEntry<?, Boolean>> ml;

	private ChannelServer channel;

	private MessageLogService log;

	static final int DEFAULT_ID_SERVICE = 5000;


	public CommServer() throws IOException {
		this(DEFAULT_ID_SERVICE);
	}

	/**
	 * Construye el objeto CommServer que establecerá la comunicación con 
	 * cualquier cliente interesado. Solo puede invocarse desde el hilo
	 * principal.
	 * @param idService El identificador del servicio al que se conectarán
	 * los clientes.
	 * @throws IOException
	 */
	public CommServer(int idService) throws IOException {
		// Same main-thread rule as the client: thread id 1 only.
		if (Thread.currentThread().getId() != 1)
			throw new IOException("Invocación fuera del hilo principal");
		// Logging stays off until activateMessageLog. Every use of log is guarded by a null check.
		log = null;
		channel = new ChannelServer(idService);
		ml = new HashMap<>();
		Locale.setDefault(new Locale("en")); // Dot as separator in the decimal part
        		  // of real numbers.
	}

	/**
	 * Añade al mapa "ml" la función "f", y el identificador del mensaje como 
	 * índice, implica disponer de una operación con respuesta.
	 * @param idMessage El identificador del mensaje en el protocolo de 
	 * comunicación entre el cliente y servidor.
	 * @param f La función anónima o implementada como lambda, con un solo
	 * método y un protocolo "protecto" o que no lanza más excepciones 
	 * verificadas que las definidas en la interfaz funcional.
	 */
	public void addFunction(String idMessage, FuncionAnonima f) {
		addFunction(idMessage, f, false);
	}

	/**
	 * Añade al mapa "ml" la función "f", asociada al identificador del mensaje.
	 * @param idMessage El identificador del mensaje en el protocolo de 
	 * comunicación entre el cliente y servidor.
	 * @param f La función anónima o implementada con un lambda, con un solo 
	 * método y un protocolo "protecto" o que no lanza más excepciones 
	 * verificadas que las definidas en la interfaz funcional.
	 * @param oneway Parámetro que indica si el mensaje debe o no contestarse.
	 */
	public void addFunction(String idMessage, FuncionAnonima f, boolean oneway) {
		// Each entry pairs the handler with its oneway flag. Registering the same id again
		// replaces the earlier handler.
		ml.put(idMessage, new SimpleImmutableEntry<Object, Boolean>(f, oneway));
		Trace.printf("Registrada la operación %s", idMessage);
		if (oneway)
			Trace.println(" ('oneway': no se espera respuesta)");
		else
			Trace.println(" (evento con respuesta)");
	}

	/**
	 * Añade al mapa "ml" la acción "f", y el identificador del mensaje como 
	 * índice, implica disponer de una operación con respuesta.
	 * @param idMessage El identificador del mensaje en el protocolo de 
	 * comunicación entre el cliente y servidor.
	 * @param f La función anónima o implementada como lambda, con un solo
	 * método y un protocolo "protecto" o que no lanza más excepciones 
	 * verificadas que las definidas en la interfaz funcional.
	 */
	public void addAction(String idMessage, AccionAnonima f) {
		addAction(idMessage, f, false);
	}

	/**
	 * Añade al mapa "ml" la acción "f", y el identificador del mensaje como 
	 * índice.
	 * @param idMessage El identificador del mensaje en el protocolo de 
	 * comunicación entre el cliente y servidor.
	 * @param f La función anónima o implementada como lambda, con un solo
	 * método y un protocolo "protecto" o que no lanza más excepciones 
	 * verificadas que las definidas en la interfaz funcional.
	 * @param oneway Parámetro que indica si el mensaje debe o no contestarse.
	 */
	public void addAction(String idMessage, AccionAnonima f, boolean oneway) {
		// Shares the map with functions, so a function and an action cannot both use the same id.
		ml.put(idMessage, new SimpleImmutableEntry<Object, Boolean>(f, oneway));
		Trace.printf("Registrada la operación %s", idMessage);
		if (oneway)
			Trace.println(" ('oneway': no se espera respuesta)");
		else
			Trace.println(" (evento con respuesta)");
	}

	/**
	 * Lee un objeto del buffer del canal y lo devuelve.
	 * @return El objeto leído, la división en identificador y parámetros del mensaje.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws ChannelException 
	 */
	public ProtocolMessages waitEvent(int idClient) throws ClassNotFoundException, IOException, ChannelException {
		ProtocolMessages msg; // Objeto genérico y parámetros del mensaje.
		Object obj;

		// Throws ClassNotFoundException for any object that is not a ProtocolMessages.
		obj = channel.inChannel(idClient);
		if (!(obj instanceof ProtocolMessages)) {
			if (log != null)
				log.println(idClient, "Error! The object is not of class ProtocolMessages");
			throw new ClassNotFoundException("waitEvent: Clase del objeto no encontrada");
		}

		if (log != null)
			log.input(idClient, (ProtocolMessages) obj);
		msg = (ProtocolMessages) obj;
    return msg;
	}

	/**
	 * Selecciona la función a ejecutar en función del ID y se la aplica al objeto.
	 * @param idClient El ID de la sesión de comunicación con un cliente.
	 * @param obj Objeto sobre el que activa el método con parámetros del mensaje.
	 * @param msg El ID del mensaje y los parámetros a los que transformar en el
	 * resultado de la función lambda de un mensaje, String con estructura:
	 * Identificador(arg1, arg2, ...).
	 * @return El resultado de aplicar la función a los argumentos disponibles en
	 * el mensaje.
	 * Si la operación es una acción y no es "oneway" devolvemos "OK!" con un
	 * único argumento null. De otro modo null.
	 */
	public ProtocolMessages processEvent(int idClient, Object obj, ProtocolMessages msg) throws IOException {
		SimpleImmutableEntry<?, Boolean> pair;
		Object o; // Operación a realizar
		Object result;
		ProtocolMessages msgResult;

		Trace.printf(idClient, "-- Procesando el evento recibido: %s\n", msg);
		// "EXIT!" is checked before the handler lookup, so a handler registered under that id is
		// never run. The session is closed here, and the null result means no reply must be sent
		// to it.
		if (msg.getId().equals(ProtocolMessages.ID_FOR_EXIT)) { // Protocolo de desconexión del cliente por
			// decisión propia.
			channel.closeChannel(idClient);
			if (log != null)
				log.removeClient(idClient);
			Trace.printf(idClient, "\t\tEl cliente %d se ha desconectado.\n", idClient);
			return null;
		}
		pair = ml.get(msg.getId());
		if (pair == null) {
			Trace.println(idClient, "\t\tOperación desconocida.");
			// An unknown id is not thrown on the server. It goes back to the client as an
			// "Exception!" reply.
			return new ProtocolMessages("Exception!", new UnknownOperation());
		}
		o = pair.getKey();
		msgResult = null;
		try {
			// The map only ever holds FuncionAnonima or AccionAnonima, so anything else is an
			// action.
			if (o instanceof FuncionAnonima) {
				result = ((FuncionAnonima) o).procesa(obj, msg.getArgs());
				// The oneway flag is not checked here, so a function always produces an "OK!"
				// reply.
				msgResult = new ProtocolMessages("OK!", result);
			} else {
				((AccionAnonima) o).procesa(obj, msg.getArgs());
				if (!pair.getValue())
					msgResult = new ProtocolMessages("OK!", new Object[1]);
			}
		} catch (Exception e) {
			// Any exception from the handler is serialized and sent to the client as the reply.
			msgResult = new ProtocolMessages("Exception!", e);
		}

		// Null means the client has left, or the action was oneway: there is nothing to send.
		return msgResult;
	}

	/**
	 * Envía un mensaje con la operación pedida por el usuario sobre el canal 
	 * disponible.
	 * @param msg El objeto con formato o estructura: id(arg1, arg2, ...).
	 * @throws IOException 
	 * @throws ChannelException 
	 */ 
	public void sendReply(int idClient, ProtocolMessages msg) throws IOException, ChannelException {
		if (log != null)
			log.output(idClient, msg);
		channel.outChannel(idClient, msg);
	}

	/**
	 * Se encarga de la comunicación con un cliente que vaya a pedir una operación 
	 * o solicitar un evento
	 * @return El identificador de sesión para la comunicación 
	 * con el cliente que se ha conectado.
	 * @throws IOException
	 */
	public int	waitForClient() throws IOException, ChannelException {
		Trace.println("-- Esperando por un cliente ... ");
		// Throws ChannelException when a connection beyond MAX_CONNECTIONS is refused.
		int idClient = channel.waitForClient(); // Datos conexión
		Trace.println(String.format("-- Conectado el cliente %d.", idClient));
		return idClient;
	}

	public boolean closed(int idClient) throws IOException {
		return channel.closed(idClient);
	}

	public int IdComm() throws ChannelException {
		return channel.IdChannel();
	}

	public void activateMessageLog() throws ChannelException {
		if (log == null)
			log = new MessageLogService(String.format("Servicio_%d.log", IdComm()));
	}

}
