package se.pelrabex.mt.ui.list;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The builder for the dashboard-like list.
 */
public class UIDashboardEditableListBuilder<T> {
    /**
     * Fields are filled by the setters; a later setter for the same role replaces the earlier one.
     */
    private List<T> initial;
    private Function<String, CompletableFuture<T>> adder;
    private Function<T, CompletableFuture<Boolean>> remover;
    private Function<T, String> stringer;
    private Function<T, String> tooltipper;
    private Function<T, Icon> iconer;
    /**
     * Kept as an Optional, not null. setRightIconFunction(null) stores an empty one, so the list
     * never receives null here.
     */
    private Optional<Function<T, Icon>> rightIconer = Optional.empty();
    private Comparator<T> comparator;
    private Consumer<T> action;
    /**
     * Tells the list whether the add function uses typed text. It is forced false at build time
     * when no adder is set.
     */
    private boolean adderWantsString;
    /**
     * True unless setNoAutoAddFunction is called. Every other add function setter sets it back to
     * true.
     */
    private boolean adderReturnsResult = true;

    /**
     * Private, so instances come from listOf. The list is kept by reference, and a null list is
     * replaced at build time.
     */
    private UIDashboardEditableListBuilder(List<T> initial) {
        this.initial = initial;
    }

    /**
     * Actually builds the object containing the dashboard list.
     * @return the component loaded with the given elements and functions
     */
    public UIDashboardEditableList<T> build() {
        // A null initial list is allowed and becomes an empty one.
        if (initial == null) {
            initial = new ArrayList<>();
        }

        // no painter passed = use plain toString
        if (stringer == null) {
            // This default calls toString on each element, so null elements need a painter that
            // handles them.
            stringer = t -> t.toString();
        }
        // no tooltip for each item = empty tooltip
        if (tooltipper == null) {
            // The list turns an empty tooltip into no tooltip when the pointer moves over a row.
            tooltipper = t -> "";
        }
        HiDpiIcon icon;
        try {
            // new URL throws MalformedURLException when no handler for the icon: protocol is
            // registered, so the bundled cancel image is the fallback.
            icon = new HiDpiIcon(new URL("icon:t16/color1=white&color2=white/garbage_can.png"));
        } catch (MalformedURLException ex) {
            icon = new HiDpiIcon(getClass().getResource("/icons/tiny/cancel.png"));
        }

        // Every default set above is written back into the fields, so a second build reuses them.
        // Without an adder, the wants-string flag is passed as false whatever a setter left in it.
        return new UIDashboardEditableList<T>(
                        initial, comparator, adder, remover, 
                        action, stringer, iconer, rightIconer, tooltipper, icon, 
                        adder == null ? false : adderWantsString, adderReturnsResult);
    }

    /**
     * Sets the function that will be launched when "add" item button will
     * be pressed.
     * @param adder the adding function
     * @return the builder itself
     */
    public UIDashboardEditableListBuilder<T> setAddFunction(Supplier<CompletableFuture<T>> adder) {
        // The typed text is dropped. Setting adderWantsString to false marks that this adder takes
        // no input.
        this.adder = (String string) -> adder.get();
        this.adderWantsString = false;
        this.adderReturnsResult = true;
        return this;
    }

    /**
     * The consumer handles the text itself. The completed value is only a placeholder, since the
     * unchecked cast does not check it under erasure and it is not a real T. Setting
     * adderReturnsResult to false goes with it and marks that the result carries nothing.
     */
    @SuppressWarnings("unchecked")
    public UIDashboardEditableListBuilder<T> setNoAutoAddFunction(Consumer<String> adder) {
        this.adder = (String str) -> {
                            adder.accept(str);
                            return CompletableFuture.completedFuture((T) new Object());
                        };
        this.adderWantsString = true;
        this.adderReturnsResult = false;

        return this;
    }

    /**
     * Sets the function that will synchronously add a single element when "add" 
     * item button will be pressed.
     * 
     * @param adder the function adding an element
     * @return the builder itself
     */
    public UIDashboardEditableListBuilder<T> setSyncAddFunction(Supplier<T> adder) {
        // The supplier runs at once on the calling thread, and its result is wrapped in a
        // completed future. An exception from it leaves the call instead of completing the future
        // exceptionally.
        this.adder = (String string) -> CompletableFuture.completedFuture(adder.get());
        this.adderWantsString = false;
        this.adderReturnsResult = true;
        return this;
    }

    /**
     * Sets the function that will synchronously add a single element when "add" 
     * item button will be pressed.
     * 
     * @param adder the function adding an element
     * @return the builder itself
     */
    public UIDashboardEditableListBuilder<T> setSyncAddFunction(Function<String, T> adder) {
        // The function gets the typed text and runs at once on the calling thread.
        this.adder = (String string) -> CompletableFuture.completedFuture(adder.apply(string));
        this.adderWantsString = true;
        this.adderReturnsResult = true;
        return this;
    }

    /**
     * Sets the function that will synchronously remove the element from the 
     * list, if the remove button was pressed.
     * @param remover the synchronous remove function
     * @return the builder itself
     */
    public UIDashboardEditableListBuilder<T> setSyncRemoveFunction(Function<T, Boolean> remover) {
        // The remover runs at once on the calling thread, and its Boolean is wrapped in a
        // completed future.
        this.remover = (T t) -> CompletableFuture.completedFuture(remover.apply(t));
        return this;
    }

    /**
     * Sets the function that will launched when "add" item button will be
     * pressed. The function takes a string argument.
     * @param adder the adding function that takes a string as an argument
     * @return the builder itself
     */
    public UIDashboardEditableListBuilder<T> setAddFunction(Function<String, CompletableFuture<T>> adder) {
        this.adder = adder;
        this.adderWantsString = true;
        this.adderReturnsResult = true;
        return this;
    }

    /**
     * Sets the function that will be launched when the "remove" button
     * next to an element will be pressed.
     * @param remover the function that removes an element
     * @return the builder itself
     */
    public UIDashboardEditableListBuilder<T> setRemoveFunction(Function<T, CompletableFuture<Boolean>> remover) {
        this.remover = remover;
        return this;
    }

    /**
     * Sets the comparator the elements will be sorted by.
     *
     * @param comparator the sorting comparator.
     * @return the builder itself
     */
    public UIDashboardEditableListBuilder<T> setComparator(Comparator<T> comparator) {
        this.comparator = comparator;
        return this;
    }

    /**
     * Sets the function that will be launched when arbitrary list action
     * occurs.
     * @param action the function to be launched
     * @return the builder itself
     */
    public UIDashboardEditableListBuilder<T> setOnActionFunction(Consumer<T> action) {
        this.action = action;
        return this;
    }

    /**
     * Determines how to render an element in a list.
     * @param stringer the painter of each element
     * @return the builder itself
     */
    public UIDashboardEditableListBuilder<T> setElementPainter(Function<T, String> stringer) {
        this.stringer = stringer;
        return this;
    }

    /**
     * Determines the tooltip for a single element. If obtained tooltip string
     * is empty, no tooltip will be shown.
     * @param tooltipper the tooltip text for each element
     * @return the builder itself.
     */
    public UIDashboardEditableListBuilder<T> setTooltipFunction(Function<T, String> tooltipper) {
        this.tooltipper = tooltipper;
        return this;
    }

    /**
     * Determines the icon of an element in the JList.
     * @param iconer the icon with which to depict each element
     * @return the builder itself
     */
    public UIDashboardEditableListBuilder<T> setIconFunction(Function<T, Icon> iconer) {
        this.iconer = iconer;
        return this;
    }

    /**
     * Determines the icon shown at the right side of each element
     * in the JList.
     * @param iconer the icon with which to depict each element
     * @return the builder itself
     */
    public UIDashboardEditableListBuilder<T> setRightIconFunction(Function<T, Icon> iconer) {
        // Null clears the right icon function instead of storing null.
        this.rightIconer = Optional.ofNullable(iconer);
        return this;
    }

    /**
     * Makes it possible to construct dashboard-like list builder using static
     * factory method instead of normal constructor.
     * 
     * @param <U> the type of the list element
     * @param initialList the initial list of elements in the collection.
     * @return the new builder.
     */
    public static <U> UIDashboardEditableListBuilder<U> listOf(List<U> initialList) {
        // initialList may be null, because build substitutes an empty list.
        return new UIDashboardEditableListBuilder<>(initialList);
    }

    /**
     * Demo element type. toString returns the name, so the println calls in main show it.
     */
    private static class Country {
        private final String name;

        /**
         * Constructs <tt>Country</tt> instance.
         *
         * @param name the country name
         */
        public Country(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Demo window. All Swing work runs on the event thread through invokeLater.
     */
    public static void main(String[] args) {
        UISwingUtils.initLAF(false);

        SwingUtilities.invokeLater(() -> {
            // The empty name exercises the renderer's blank-row handling: empty text is drawn as a
            // single space so the row keeps its height.
            List<Country> initial = Arrays.asList(new Country(""),
                                                  new Country("Denmark is not a country with a long name"),
                                                  new Country("Germany"),
                                                  new Country("Russia"),
                                                  new Country("Saudi Arabia"),
                                                  new Country("Croatia")
            );
            // Only six additions are available. A seventh add makes next() throw
            // NoSuchElementException, and supplyAsync completes that future exceptionally.
            Iterator<Country> addings = Arrays.asList(new Country("Sweden"),
                                                      new Country("UK"),
                                                      new Country("Norway"),
                                                      new Country("USA"),
                                                      new Country("China"),
                                                      new Country("Kenya")
            ).iterator();
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            // Two columns and three rows with 10 px gaps. The list goes into cell 1 2, which is
            // the second column of the third row.
            frame.setLayout(new MigLayout("fill", "[]10[]", "[]10[]10[]"));
            frame.getContentPane().setBackground(Color.WHITE);

            UIDashboardEditableList<Country> list5 = UIDashboardEditableListBuilder.listOf(initial).
                    setAddFunction((str) ->
                            CompletableFuture.supplyAsync(() -> addings.next())
                    ).
                    setRemoveFunction((Country c) ->
                            CompletableFuture.supplyAsync(() -> Boolean.TRUE)
                    ).
                    setOnActionFunction((Country c) -> System.out.println(c)).
                    setElementPainter((Country country) -> country.getName()).
                    build();
            final Color base = new Color(147, 159, 30);
            final Color light = new Color(177, 189, 59);
            final Color lighter = new Color(213, 225, 103);
            final Color dark = new Color(112, 123, 5);
            final Color darker = new Color(74, 81, 0);

            list5.setColorMap((area) -> {
                switch (area) {
                    case TITLE_BG:
                    case BASE_BG:
                    case ACTION_BG:
                    case ADD_BG:
                    case REMOVE_BG:
                    case INPUT_BORDER:
                    case SCROLL_THUMB:
                    case HOVER_ROW_FG:
                    case HOVER_ROW_BG:
                    case SELECTED_ROW_BG:
                    case EVEN_ROW_BG:
                    case ODD_ROW_BG:
                        // The inner switch returns for each of the twelve outer cases, so this
                        // group never falls through to the white foregrounds below.
                        switch(area) {
                        case ACTION_BG:
                        case TITLE_BG:
                            return light;
                        case BASE_BG:
                        case ODD_ROW_BG:
                        case EVEN_ROW_BG:
                            return base;
                        case ADD_BG:
                        case REMOVE_BG:
                        case SELECTED_ROW_BG:
                            return dark;
                        case HOVER_ROW_BG:
                            return lighter;
                        case HOVER_ROW_FG:
                        case SCROLL_THUMB:
                            return darker;
                        case INPUT_BORDER:
                            return light;
                        }
                    case ACTION_FG:
                    case TITLE_FG:
                    case ADD_FG:
                    case SELECTED_ROW_FG:
                    case ODD_ROW_FG:
                    case EVEN_ROW_FG:
                        return Color.WHITE;
                    // This explicit case gives the same gray as the default.
                    case DISABLED_TEXT_FG:
                        return UIColorScheme.PELRABEX_GRAY_MEDIUM;
                    default:
                        return UIColorScheme.PELRABEX_GRAY_MEDIUM;
                }
            });
            list5.setTitle("Mostly european");
            list5.setAddText("L\u00e4gg till+");
            // Each run of "open" registers one more action per country it is given, named after
            // that country.
            list5.addAction((List<Country> countries) ->
                                    countries.forEach((Country country) ->
                                                              list5.addAction(
                                                                      () -> System.out.println("Extra action: " + country.getName()),
                                                                                country.getName())
                                    ),
                            "open");
            frame.add(list5, "cell 1 2, grow");
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
