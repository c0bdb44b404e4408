package lib;

import java.io.IOException;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Options are numbered by insertion order. Entry 0 is always present and is the finish or back
 * option.
 */
public class Menu {

    /**
     * El título del menú.
     */
    private String menuTitle;

    /**
     * Representa una lista de opciones: cada entrada
     * en la lista está asociada a un nº de opción.
     */
    private ArrayList<SimpleImmutableEntry<String, ?>> menuOptions;

    /*
     * Lista de adyacencia entre las opciones del menú: para cada opción,
     * la lista de opciones que se muestran cuando es la opción seleccionada.
     */
    private ArrayList<List<Integer>> adyacentOptions;
    /**
     * Counts options that have an adjacency list, plus one for option 0 when backOption is set.
     * When nonzero it must equal menuOptions.size() before a selection is made.
     */
    private int adjacencies;

    /**
     * Número correspondiente a la opción de menú seleccionada por el usuario.
     * El cero está reservado para una opción de menú que hace acabar el programa
     * o volver a uno superior.
     */
    private int indexOfTheSelectedOption;

    /**
     * Indica si se muestra la opción 0 (finalizar o volver) y la selección
     * se repite hasta elegirla.
     */
    private boolean backOption;

    /**
     * La parte final del mensaje: el prompt.
     */
    private String prompt;

    /**
     * Lector de la entrada estándar.
     */
    private Scanner sin;

    /* Objeto temporizador para el refresco de menús. */
		private Timer timer;

    /**
     * El número de instancias de modo global a la clase.
     */
    private static int numInstances = 0;

    /**
     * Construye un menú interactivo, por iteración. Para cada número de opción de menú: 
     * asocia una descripción y un método del cliente, objeto de algún tipo.
     * @param title El título del menú.
     * @param prompt El mensaje final para pedir la opción al usuario.
     */
    public Menu(String title, String prompt) {
        this(title, prompt, true);
    }

    /**
     * Construye un menú completo, dependiente de iteración o no por parte del cliente.
     * Para cada número se asocia una descripción y un método abstracto.
     * @param title El título del menú.
     * @param prompt El mensaje final para pedir la opción al usuario.
     * @param iterativeSelection true si la selección se repite hasta elegir
     * la opción 0; false si se selecciona una sola vez.
     */
    public Menu(String title, String prompt, boolean iterativeSelection) {
        menuTitle = title;
        this.prompt = prompt;
        backOption = iterativeSelection;
        menuOptions = new ArrayList<>();
        // numInstances is static and never decreases, so only the first Menu created in the JVM
        // gets "Finalizar". Every later one gets "Volver".
        menuOptions.add(new SimpleImmutableEntry<String, Object>(
            (numInstances == 0) ? "Finalizar" : "Volver", null));
        adyacentOptions = null;
        adjacencies = 0;
        numInstances++;
        // -1 means there is no current option yet. With adjacencies it must be set through
        // addAdyacent with initial true.
        indexOfTheSelectedOption = -1;
        // Every menu opens its own Scanner on System.in. Closing any one of them closes System.in
        // for all the others.
        sin = new Scanner(System.in);
    }

    /**
     * Añade al "menú" la función (operación) "f", con la descripción "option"
     * (una entrada en la tabla de opciones).
     * @param option String con la descripción de la opción del menú.
     * @param f La interfaz FuncionAnonimaCliente que recibe el tratamiento 
     * del evento.
     */
    public void add(String option, FuncionAnonimaCliente f) {
        menuOptions.add(new SimpleImmutableEntry<String, Object>(option, f));
    }

    /**
     * Añade al "menú" el dato simple "o", con la descripción "option" (una 
     * entrada en la tabla de opciones).
     * @param option String con la descripción de la opción del menú.
     * @param o Dato simple a asociar a la opción (carácter, número entero
     * o real y cadena de caracteres).
     */
    public void add(String option, Object o) {
        menuOptions.add(new SimpleImmutableEntry<String, Object>(option, o));
    }

    /**
     * Añade una descripción al menú, correspondiente a una opción o contenido
     * simple en el panel de opciones. Si la descripción es "FINALIZAR", sustituye
     * a la opción 0.
     * @param option Descripción de la opción o contenido similar.
     */
    public void add(String option) {
        // Compared case-insensitively. It replaces entry 0 and also turns on the repeat-until-0
        // mode.
        if (option.toUpperCase().equals("FINALIZAR")) {
            backOption = true;
            menuOptions.set(0, new SimpleImmutableEntry<String, Object>(option, null));
        } else
            menuOptions.add(new SimpleImmutableEntry<String, Object>(option, null));
    }

    /**
     * Mostrar el menú agregado mediante métodos anteriores. Si el parámetro de
     * entrada en el constructor "iterativeSelection" es "true", se repite la
     * selección hasta elegir la opción 0.
     * @throws IOException
     * @throws ChannelException 
     */
    public void run() throws IOException, ChannelException {
        Object o;

        selectOption(); // A partir de aquí, "menuOptions" está relleno.
        if (backOption) {
            while (indexOfTheSelectedOption != 0) {
                // Values that are not FuncionAnonimaCliente, such as plain data, are selected but
                // nothing is run.
                o = menuOptions.get(indexOfTheSelectedOption).getValue();
                if (o instanceof FuncionAnonimaCliente)
                    ((FuncionAnonimaCliente) o).lanzar();
                selectOption();
            }
        } else {
            o = menuOptions.get(indexOfTheSelectedOption).getValue();
            if (o instanceof FuncionAnonimaCliente)
                ((FuncionAnonimaCliente) o).lanzar();
        }
    }
    
    /**
     * Mostrar el menú agregado mediante métodos anteriores y devuelve
     * true cuando no se eligió la opción 0.
     * false en otro caso.
     * @throws IOException
     * @throws ChannelException
     */
    public boolean runSelection() throws IOException, ChannelException {
        Object o;
        selectOption(); // A partir de aquí, "menuOptions" está relleno.
        if(indexOfTheSelectedOption == 0) 
            return false; 
        
        o = menuOptions.get(indexOfTheSelectedOption).getValue();
        if (o instanceof FuncionAnonimaCliente) {
            ((FuncionAnonimaCliente) o).lanzar();
        }
        return true;
    }


    /**
     * Poner en marcha el menú añadido anteriormente con un determinado
     * "período".
     * @param period Periodo en milliseconds para refrescar el menú.
    */
    public void run(long period) {
        timer = new Timer();
        // The first run is immediate, then it repeats every period ms on the Timer thread. The
        // delay counts from when the previous run finished, and selectOption blocks that thread
        // while reading stdin.
        timer.schedule(new RefreshMenu(), 0, period);
    }

    public Object getObject() {
        selectOption();
        return menuOptions.get(indexOfTheSelectedOption).getValue();
    }

    public Character getCharacter() {
        selectOption();
        // Throws ClassCastException if the chosen option holds another type. Option 0 holds null,
        // so choosing it returns null.
        return (Character) menuOptions.get(indexOfTheSelectedOption).getValue();
    }

    public Integer getInteger() {
        selectOption();
        return (Integer) menuOptions.get(indexOfTheSelectedOption).getValue();
    }

    public Double getDouble() {
        selectOption();
        return (Double) menuOptions.get(indexOfTheSelectedOption).getValue();
    }

    public String getString() {
        selectOption();
        return (String) menuOptions.get(indexOfTheSelectedOption).getValue();
    }

    public Scanner input() {
        return sin;
    }

    public void close() {
        sin.close();
    }

    void addAdyacent(int numOption, Stream<Integer> st) throws Exception {
        List<Integer> l;

        if (adyacentOptions == null) {
            // Slots are created for the options that exist at the first call. All options must be
            // added before then, or setting a later index throws IndexOutOfBoundsException.
            adyacentOptions = new ArrayList<>(menuOptions.size());
            for (int k = 0; k < menuOptions.size(); k++) {
                adyacentOptions.add(k, new LinkedList<Integer>());
            }
            if (backOption) {
                // Option 0 is counted here because it only ends the loop and never gets a list of
                // its own.
                adjacencies++;
            }
        }
        l = st.collect(Collectors.toCollection(LinkedList::new));
        // Option 0 is put at the head of each list, so back or finish is always offered.
        if (backOption && !l.contains(0))
            l.add(0, 0);
        adyacentOptions.set(numOption, l);
        // Each option must be given exactly once. A repeated call counts twice and breaks the size
        // check in selectOption.
        adjacencies++;
    }

    void addAdyacent(int numOption, boolean initial, Stream<Integer> st) throws Exception {
        if (initial) {
            // The initial option's list is the first set of choices shown.
            indexOfTheSelectedOption = numOption;
        }
        addAdyacent(numOption, st);
    }

    /**
     * Muestra el menú y espera una respuesta válida del usuario
     * @return el indice de la opcion seleccionada.
     */
    private int selectOption() {
        int selection;
        boolean validSelection;
        List<Integer> listOptions;
        List<Integer> validOptions;
        String current;
        int currentIndex;

        if (adjacencies != 0 && indexOfTheSelectedOption == -1)
            throw new IllegalStateException("no se ha establecido la configuración inicial del menú");
        if (adjacencies != 0 && adjacencies != menuOptions.size()) {
            throw new IllegalStateException(String.format("Hay %d opciones de menú sin adyacencias",
                                            menuOptions.size() - adjacencies));
        }
        selection = 0;
        validSelection = false;
        validOptions = new LinkedList<>();
        listOptions = null;
        // Only the options adjacent to the current one are shown. The new selection becomes the
        // current option for the next call.
        if (adjacencies != 0)
            listOptions = adyacentOptions.get(indexOfTheSelectedOption);
        while (!validSelection) {
            System.out.println(menuTitle);
            ListIterator<SimpleImmutableEntry<String,?>> itr = menuOptions.listIterator();
            // Without backOption, 0 is neither shown nor accepted.
            if (backOption == false) { // No es "iterativeSelection",
                itr.next();            // se obvia la opción 0.
            }
            while (itr.hasNext()) {
                currentIndex = itr.nextIndex();
                current = itr.next().getKey();
                if (adjacencies != 0 && !listOptions.contains(currentIndex))
                    continue;
                validOptions.add(currentIndex);
                System.out.printf("  %d. %s\n", currentIndex, current);
            }
            System.out.print(prompt);
            try {
                selection = sin.nextInt(); // Captura tanto la entrada
            } catch (InputMismatchException e) { // del usuario, como
                // -1 is never a valid index, so invalid input just asks again.
                selection = -1; // cualquier error en la entrada.
            }
            // Drops the rest of the line, e.g. "3 abc" selects 3. Otherwise a non-number would
            // stay buffered and nextInt would fail on every retry.
            sin.nextLine(); // Borrado resto del buffer de entrada.
            validSelection = validOptions.contains(selection);
            if (!validSelection)
                System.out.println("Selección no válida");
        }
        indexOfTheSelectedOption = selection;
        return selection;
    }

    /**
     * Same loop as run(), but on the Timer thread. The timer stops when option 0 is chosen or when
     * the channel fails.
     */
    private class RefreshMenu extends TimerTask {
        @Override
        public void run() {
            Object o;

            try {
                selectOption(); // A partir de aquí, "menuOptions" está relleno.
    
                if (backOption) {
                    while (indexOfTheSelectedOption != 0) {
                        o = menuOptions.get(indexOfTheSelectedOption).getValue();
                        if (o instanceof FuncionAnonimaCliente)
                            ((FuncionAnonimaCliente) o).lanzar();
                        selectOption();
                    }
                    timer.cancel(); // Opción 0: se acaba el refresco.
                } else {
                    o = menuOptions.get(indexOfTheSelectedOption).getValue();
                    if (o instanceof FuncionAnonimaCliente)
                        ((FuncionAnonimaCliente) o).lanzar();
                } 
            } catch (IOException | ChannelException e) {
                timer.cancel();
            }
        }
    }
}
