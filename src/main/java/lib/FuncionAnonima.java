package lib;

/**
 * Operación del servidor con resultado: se aplica al objeto del servidor
 * con los argumentos del mensaje.
 */
@FunctionalInterface
public interface FuncionAnonima {
    /**
     * The returned value travels back as the argument of the "OK!" reply, so it must be
     * serializable.
     */
    Object procesa(Object obj, Object[] args) throws Exception;
}
