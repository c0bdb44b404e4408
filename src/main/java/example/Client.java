/*
 * Runs a console menu whose options send "añadir", "leer" and "vaciar" messages to the example
 * server through one CommClient. pedir sends each message and, unless it is oneway, waits for the
 * reply and prints it.
 */
package example;

import java.io.IOException;

import lib.ChannelException;
import lib.CommClient;
import lib.Menu;
import lib.ProtocolMessages;

/**
 * Ejemplo de cliente: un menú con una opción por cada operación del
 * servidor de ejemplo.
 */
public class Client {

    public static void main(String[] args) throws IOException, ChannelException {
        CommClient client = new CommClient();
        Menu menu = new Menu("\nLista de textos", "Opción ? ");

        client.activateMessageLog();
        menu.add("Añadir un texto", () -> {
            System.out.print("Texto: ");
            pedir(client, new ProtocolMessages("añadir", menu.input().nextLine()), false);
        });
        menu.add("Leer un texto", () -> {
            System.out.print("Posición: ");
            int posicion = menu.input().nextInt();
            // nextInt leaves the end of the line unread, and reading it here keeps a later
            // "Añadir" from taking an empty text.
            menu.input().nextLine();
            pedir(client, new ProtocolMessages("leer", posicion), false);
        });
        // The server registers "vaciar" as oneway, so no reply is read here.
        menu.add("Vaciar la lista", () -> pedir(client, new ProtocolMessages("vaciar"), true));
        menu.run();
        client.disconnect();
    }

    private static void pedir(CommClient client, ProtocolMessages msg, boolean oneway)
            throws IOException, ChannelException {
        client.sendEvent(msg);
        if (oneway)
            return;
        try {
            System.out.println("Respuesta: " + client.processReply(client.waitReply()));
        } catch (IOException | ChannelException e) {
            // Channel failures end main. Any other exception, such as an error the server reports
            // back, is printed and the menu carries on.
            throw e;
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }
    }
}
