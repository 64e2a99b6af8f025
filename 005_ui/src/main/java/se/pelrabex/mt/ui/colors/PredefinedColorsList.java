/*
 * Keeps a JList of named colors, backed by an in-memory list of entries sorted by name, shown
 * through a custom ListModel and drawn as a swatch followed by the name. Entries are saved to a
 * properties file in a settings folder that maps each name to its packed RGB integer. That folder
 * sits under the directory from the 2c8.appdata.roaming system property, or under a dot-folder in
 * the user's home when the property is unset. If the file is absent, loading falls back to a
 * semicolon-separated property in the older home dot-folder. Every change to entries is followed
 * by fireContentsChanged so the view refreshes, and adding a given color or removing entries also
 * rewrites the file.
 */
package se.pelrabex.mt.ui.colors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import se.pelrabex.mt.ui.dialog.UIInputDialog;
import se.pelrabex.mt.ui.internal.UIBabel;

class PredefinedColorsList extends JList {

    /**
     * Serves both as the default data directory and as the source of the older settings read by
     * loadOld.
     */
    private final File oldAppData = new File(System.getProperty("user.home"), ".2conciliate");
    private final File appData;
    /**
     * Its sorted order is the display order; names become property keys, so two entries with the
     * same name collapse into one when stored.
     */
    private final List<ColorEntry> entries = new ArrayList<>();
    private final ColorModel model = new ColorModel();

    public PredefinedColorsList(int selectionMode) {
        if (System.getProperty("2c8.appdata.roaming") != null) {
            appData = new File(System.getProperty("2c8.appdata.roaming"));
        } else {
            appData = oldAppData;
        }
        // With 20-pixel rows, each swatch drawn by ColorLabel is 20 - 6 = 14 pixels square.
        setFixedCellHeight(20);
        setModel(model);
        setCellRenderer(new ColorRenderer());
        setSelectionMode(selectionMode);
    }

    /**
     * Opens a standard chooser starting at black and then asks for a name; cancelling either step
     * adds nothing, and this variant neither writes the file nor selects the new entry.
     */
    public void addColor() {
        Color color = JColorChooser.showDialog(PredefinedColorsList.this, "", Color.BLACK);
        if (color != null) {
            final UIInputDialog dlg = new UIInputDialog(SwingUtilities.getWindowAncestor(PredefinedColorsList.this),
                    UIBabel.getInstance().getString("PredefinedColorsList.colorName"),
                    "",
                    false);
            dlg.setLocationRelativeTo(SwingUtilities.getWindowAncestor(PredefinedColorsList.this));
            dlg.setVisible(true);
            // A null value means the name dialog was dismissed.
            if (dlg.getValue() != null) {
                final ColorEntry entry = new ColorEntry(dlg.getValue(), color);
                entries.add(entry);
                Collections.sort(entries);
                model.fireContentsChanged();
            }
        }
    }

    public void addColor(Color aColor) {
        if (aColor != null) {
            final UIInputDialog dlg = new UIInputDialog(SwingUtilities.getWindowAncestor(PredefinedColorsList.this),
                    UIBabel.getInstance().getString("PredefinedColorsList.colorName"),
                    "",
                    false);
            dlg.setLocationRelativeTo(SwingUtilities.getWindowAncestor(PredefinedColorsList.this));
            dlg.setVisible(true);
            if (dlg.getValue() != null) {
                final ColorEntry entry = new ColorEntry(dlg.getValue(), aColor);
                entries.add(entry);
                Collections.sort(entries);
                // The index is taken after sorting, so the selection lands on the new entry's
                // sorted position; indexOf matches by identity because ColorEntry does not
                // override equals.
                int index = entries.indexOf(entry);
                model.fireContentsChanged();
                storeToProperties();
                // Selecting the entry notifies the list's selection listeners, such as the chooser
                // panel, which push its color into the chooser.
                setSelectedIndex(index);
            }
        }
    }

    public void removeSelectedColors() {
        // Removal matches each selected entry by identity, and the selection is cleared afterwards
        // because the old indices no longer fit the shorter list.
        getSelectedValuesList().stream().forEach((obj) -> {
            entries.remove((ColorEntry) obj);
        });
        clearSelection();
        model.fireContentsChanged();
        storeToProperties();
    }

    /**
     * Returns null when nothing or more than one entry is selected.
     */
    public Color getSelectedColor() {
        List<ColorEntry> selected = getSelectedValuesList();
        return selected.size() == 1 ? selected.get(0).color : null;
    }

    /**
     * getSelectedValue gives the first selected entry; an empty string is returned when none is
     * selected.
     */
    public String getSelectedColorName() {
        ColorEntry selected = (ColorEntry) getSelectedValue();
        return selected != null ? selected.name : "";
    }

    /**
     * Color.equals compares the full RGBA value, so only an exact match is selected, and a null
     * color selects nothing.
     */
    public void selectEntry(Color color) {
        clearSelection();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).color.equals(color)) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Clears first so that reloading does not duplicate entries; each value is parsed as an
     * integer, e.g. "-65536" becomes opaque red. A bad value stops the load and is logged as a
     * warning.
     */
    public void loadFromProperties() {
        try {
            entries.clear();
            if (getSettingsFile().exists()) {
                final Properties props = new Properties();
                try (FileReader reader = new FileReader(getSettingsFile())) {
                    props.load(reader);
                }
                // Properties gives keys in no fixed order, hence the sort afterwards.
                Enumeration names = props.propertyNames();
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    String value = props.getProperty(name);
                    entries.add(new ColorEntry(name, new Color(Integer.valueOf(value).intValue())));
                }
                Collections.sort(entries);
            } else {
                // Used only when the new settings file does not exist yet.
                loadOld();
                Collections.sort(entries);
            }
            model.fireContentsChanged();
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * Rewrites the whole file from entries; getRGB includes alpha, so opaque red is stored as
     * -65536.
     */
    public void storeToProperties() {
        try {
            final Properties props = new Properties();
            entries.stream().forEach((entry) -> {
                props.setProperty(entry.name, "" + entry.color.getRGB());
            });
            // The writer replaces any earlier file content.
            try (FileWriter writer = new FileWriter(getSettingsFile())) {
                props.store(writer, "");
            }
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * Reads a value such as "Red;-65536;Blue;-16776961;", drops empty pieces, and takes them in
     * name and number pairs. With 5 pieces only i = 0 and 2 run, so an unpaired last name is
     * ignored. A parse or read error is logged and returns, keeping the pairs read before it, and
     * the caller still sorts and refreshes.
     */
    private void loadOld() throws Exception {
        try {
            final File file = new File(oldAppData, "2conciliate.properties");
            if (file.exists()) {
                final Properties props = new Properties();
                try (FileReader reader = new FileReader(file)) {
                    props.load(reader);
                }
                String val = props.getProperty("predefinedColors");
                if (val != null) {
                    List<String> vals = new ArrayList<>();
                    for (String s : val.split(";")) {
                        if (!s.isEmpty()) {
                            vals.add(s);
                        }
                    }
                    for (int i = 0; i < vals.size() - 1; i += 2) {
                        String name = vals.get(i);
                        int rgb = Integer.parseInt(vals.get(i + 1));
                        entries.add(new ColorEntry(name, new Color(rgb)));
                    }
                }
            }
        } catch (IOException | NumberFormatException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Creates the settings directory on every call, so the writer always has a directory to write
     * into.
     */
    private File getSettingsFile() {
        final File dir = new File(appData, "settings");
        dir.mkdirs();
        return new File(dir, "user-defined-colors.properties");
    }

    /**
     * Orders entries by case-sensitive String order, so "Zebra" sorts before "apple"; with no
     * equals override, entries compare equal only to themselves.
     */
    private class ColorEntry implements Comparable {

        public String name;
        public Color color;

        public ColorEntry(String name, Color color) {
            this.name = name;
            this.color = color;
        }

        public String toString() {
            return name;
        }

        @Override
        public int compareTo(Object o) {
            return name.compareTo(((ColorEntry) o).name);
        }
    }

    /**
     * Reads entries directly, so the view sees a change only after fireContentsChanged is called.
     */
    private class ColorModel implements ListModel {

        private final EventListenerList listeners = new EventListenerList();

        @Override
        public int getSize() {
            return entries.size();
        }

        @Override
        public Object getElementAt(int index) {
            return entries.get(index);
        }

        @Override
        public void addListDataListener(ListDataListener l) {
            listeners.add(ListDataListener.class, l);
        }

        @Override
        public void removeListDataListener(ListDataListener l) {
            listeners.remove(ListDataListener.class, l);
        }

        public void fireContentsChanged() {
            // The event spans the whole list; for an empty list the range is 0 to -1.
            ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, entries.size() - 1);
            for (ListDataListener l : listeners.getListeners(ListDataListener.class)) {
                l.contentsChanged(evt);
            }
        }
    }

    private class ColorLabel extends JLabel {

        private Color mColor;

        public ColorLabel() {
            setOpaque(true);
        }

        public void setCustomColor(Color aColor) {
            mColor = aColor;
        }

        @Override
        public void paintComponent(Graphics g) {
            // Example with a 20-pixel row: size is 14, the left 23 pixels are filled with the row
            // background, the text is painted 23 pixels to the right, and a 14-pixel swatch with a
            // black border is drawn at (3, 3).
            int size = (getHeight() - 6);
            g.setColor(getBackground());
            g.fillRect(0, 0, size + 9, size + 9);
            g.translate(size + 9, 0);
            super.paintComponent(g);
            // Undoes the shift so the swatch is drawn in the cell's own coordinates.
            g.translate(-(size + 9), 0);
            g.setColor(mColor);
            g.fillRect(3, 3, size, size);
            g.setColor(Color.BLACK);
            g.drawRect(3, 3, size, size);
        }
    }

    /**
     * One label is reused for every cell, so each call resets the colors, text and swatch from
     * scratch.
     */
    private class ColorRenderer extends ColorLabel implements ListCellRenderer {

        private ColorRenderer() {
            super();
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (isSelected) {
                // Row colors come from the look and feel's list keys so selected rows match other
                // lists.
                setBackground(UIManager.getColor("List.selectionBackground"));
                setForeground(UIManager.getColor("List.selectionForeground"));
            } else {
                setBackground(UIManager.getColor("List.background"));
                setForeground(UIManager.getColor("List.foreground"));
            }
            // The cast relies on ColorModel holding only ColorEntry objects.
            final ColorEntry entry = (ColorEntry) value;
            setText(entry.name);
            setCustomColor(entry.color);
            return this;
        }
    }
}
