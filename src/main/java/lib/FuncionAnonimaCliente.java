package lib;

import java.io.IOException;

/**
 * Tratamiento de una opción de menú en el cliente.
 */
@FunctionalInterface
public interface FuncionAnonimaCliente {
    /**
     * Only these checked exceptions may leave an option; any other checked one must be handled
     * inside it.
     */
    void lanzar() throws IOException, ChannelException;
}
