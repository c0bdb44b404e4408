package lib;

/**
 * Operación del servidor sin resultado: se aplica al objeto del servidor
 * con los argumentos del mensaje.
 */
@FunctionalInterface
public interface AccionAnonima {
    /**
     * For an action with reply, an exception thrown here reaches the client through processReply.
     */
    void procesa(Object obj, Object[] args) throws Exception;
}
