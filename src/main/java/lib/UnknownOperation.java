package lib;

/**
 * El servidor no tiene registrada una operación para el identificador del
 * mensaje recibido.
 */
public class UnknownOperation extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The message is fixed. The client's processReply rethrows this same type.
     */
    public UnknownOperation() {
        super("Operación desconocida");
    }
}
