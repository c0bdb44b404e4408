package optional;

/**
 * Traza del servidor en la salida estándar. Las formas con "idClient"
 * trazan en nombre de ese cliente: la línea empieza por su identificador.
 */
public class Trace {

    /**
     * All forms lock on the class, so a line traced by one client thread never mixes with
     * another's.
     */
    public static synchronized void printf(String format, Object... args) {
        System.out.printf(format, args);
    }

    public static synchronized void println(String text) {
        System.out.println(text);
    }

    public static synchronized void printf(int idClient, String format, Object... args) {
        // The format is applied first and then prefixed. No line end is added, so the format must
        // supply it.
        System.out.printf("[Cliente %d] %s", idClient, String.format(format, args));
    }

    public static synchronized void println(int idClient, String text) {
        System.out.printf("[Cliente %d] %s\n", idClient, text);
    }
}
