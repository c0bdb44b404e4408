/*
 * Tests Menu by replacing System.in with prepared text and System.out with a buffer before each
 * menu is built. The options record each run in launched, and the original streams are restored
 * after each test. Test order is fixed because the first menu created in the run behaves
 * differently.
 */
package lib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * El menú lee de una entrada estándar preparada y escribe en una salida
 * capturada.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {
    private final InputStream stdin = System.in;
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    /**
     * Shared by every menu built in one test, so its contents add up across the menus in that
     * test.
     */
    private final List<String> launched = new ArrayList<>();

    @BeforeEach
    void captureOutput() {
        System.setOut(new PrintStream(screen, true, UTF_8));
    }

    @AfterEach
    void restore() {
        System.setIn(stdin);
        System.setOut(stdout);
    }

    /**
     * Input is replaced and the screen cleared before the Menu is built, so each menu gets its own
     * input and the screen holds only its output.
     */
    private Menu menu(String input, boolean iterativeSelection) {
        System.setIn(new ByteArrayInputStream(input.getBytes(UTF_8)));
        screen.reset();
        Menu m = new Menu("Título", "Opción: ", iterativeSelection);
        m.add("Uno", () -> launched.add("uno"));
        m.add("Dos", () -> launched.add("dos"));
        return m;
    }

    @Test
    @Order(1) // El primer menú creado ofrece "Finalizar"; los demás, "Volver".
    void runRepeatsUntilZeroAndRejectsWrongEntries() throws Exception {
        // Trace: "x" is rejected with "Selección no válida", 1 runs Uno, 7 runs nothing, 2 runs
        // Dos, 1 runs Uno again and 0 stops.
        menu("x\n1\n7\n2\n1\n0\n", true).run();
        assertEquals(List.of("uno", "dos", "uno"), launched);
        assertTrue(screen.toString(UTF_8).startsWith("Título\n  0. Finalizar\n  1. Uno\n  2. Dos\nOpción: "
                + "Selección no válida\n"));

        menu("0\n", true).run();
        assertTrue(screen.toString(UTF_8).contains("  0. Volver\n"));

        // Without iterative selection no "0." line is shown, and the input "0" runs nothing while
        // 2 runs Dos.
        menu("0\n2\n", false).run();
        assertEquals(List.of("uno", "dos", "uno", "dos"), launched);
        assertFalse(screen.toString(UTF_8).contains("0."));

        Menu m = menu("1\n0\n", false);
        // Labels option 0 explicitly, even in a menu that would not otherwise show it.
        m.add("FINALIZAR");
        m.run();
        assertTrue(screen.toString(UTF_8).contains("  0. FINALIZAR\n"));
        assertEquals(5, launched.size());
    }

    @Test
    void runSelectionRunsOneChoice() throws Exception {
        Menu m = menu("2\n0\n", true);

        // Returns true after running one choice and false on 0, without running anything.
        assertTrue(m.runSelection());
        assertEquals(List.of("dos"), launched);
        assertFalse(m.runSelection());
        assertEquals(List.of("dos"), launched);
    }

    @Test
    void gettersReturnTheChosenValue() {
        Object o = new Object();
        // Options 3 to 7 are the five valued entries added below. Each getter reads one selection
        // and returns that entry's value; 0 gives null, and "resto" stays for input().
        Menu m = menu("3\n4\n5\n6\n7\n0\nresto\n", true);

        m.add("c", 'c');
        m.add("i", 7);
        m.add("d", 2.5);
        m.add("s", "texto");
        m.add("o", o);
        assertEquals('c', m.getCharacter());
        assertEquals(7, m.getInteger());
        assertEquals(2.5, m.getDouble());
        assertEquals("texto", m.getString());
        assertSame(o, m.getObject());
        assertNull(m.getInteger()); // La opción 0 no tiene valor.
        assertEquals("resto", m.input().nextLine());
        m.close();
        // After close, the input throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> m.input().nextLine());
    }

    @Test
    void timerShowsTheMenuEachPeriodUntilZero() throws Exception {
        CountDownLatch twice = new CountDownLatch(2);
        // run(50) shows the menu every 50 ms and reads one selection each time, and option 3 is
        // "Cuenta". The latch proves it ran twice.
        Menu m = menu("3\n3\n", false);

        m.add("Cuenta", () -> {
            twice.countDown();
            if (twice.getCount() == 0)
                throw new IOException("fin"); // Detiene el temporizador.
        });
        m.run(50);
        assertTrue(twice.await(5, SECONDS));

        CountDownLatch again = new CountDownLatch(2);
        // Input runs "Cuenta" once and then 0. The last 3 is never read, so the count stays at 1.
        m = menu("3\n0\n3\n", true);
        m.add("Cuenta", again::countDown);
        m.run(50);
        assertFalse(again.await(500, MILLISECONDS)); // Tras el 0 no se muestra más.
        assertEquals(1, again.getCount());
    }
}
