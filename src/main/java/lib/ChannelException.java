package lib;

/**
 * Error en el canal de comunicación entre cliente y servidor.
 */
public class ChannelException extends Exception {
    /**
     * The fixed version id keeps serialized instances compatible across compilations.
     */
    private static final long serialVersionUID = 1L;

    public ChannelException() {
        super();
    }

    public ChannelException(String message) {
        super(message);
    }
}
