/*
 * A panel for reordering attribute types per owning type. For each given Type, it gathers the
 * connected attribute types, sorted by their stored position, into a Connection. A combo box
 * chooses which connection's list is shown as rows that can be reordered. Row moves rearrange the
 * selected connection's list and mark it changed. getUpdatedTypes then writes each new index back
 * onto the attribute type objects and returns them for saving.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dnd.RowContainer;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class AttributeOrderUI extends JPanel {
    /**
     * One entry per given type, sorted models first and then by name; this list also backs the
     * combo box.
     */
    private final List<Connection> connections = new ArrayList<>();
    /**
     * Null until the caller sets it, so the initial selection made inside the constructor triggers
     * no resize.
     */
    private Runnable resizeListener;

    public void setResizeListener(Runnable resizeListener) {
        this.resizeListener = resizeListener;
    }

    public AttributeOrderUI(List<Type> types, List<MTAttributeType> attributeTypes, Component invoker){
        super();
        String layoutConstraints     = "fill";
        String columnConstraints     = "[fill, grow]";
        String rowConstraints        = "[pref!][fill, grow]";

        setLayout(new MigLayout(
            layoutConstraints,
            columnConstraints,
            rowConstraints));



        JScrollPane scrollPane = new JScrollPane();
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
        scrollPane.setBorder(null);


        for (Type type : types) {
            List<MTAttributeType> connected = new ArrayList<>();
            for (MTAttributeType attributeType : attributeTypes) {
                if(isConnected(type, attributeType)) {
                    connected.add(attributeType);
                }
            }
            // Order comes from the symbol-type map entry or from the model position. isConnected
            // has already ensured the map key exists, so unboxing the value cannot hit null.
            connected.sort(Comparator.comparing(attributeType -> getOrder(type, attributeType)));

            connections.add(new Connection(type, connected));
        }

        // false sorts before true, so models come first and the rest follow by name; for example
        // Models, then Actor, then Bus.
        connections.sort(Comparator.comparing((Function<Connection, Boolean>) connection -> !connection.isModel()).thenComparing(Connection::getName));

        ComboBoxModel<Connection> typePickerModel = new DefaultComboBoxModel<>(connections.toArray(new Connection[0]));
        JComboBox<Connection> typePicker = new JComboBox<>();
        RowContainer container = new RowContainer();
        typePicker.addActionListener(event -> {
            // Rows are rebuilt in list order, so row index i always matches list index i, which
            // changeRowOrder relies on.
            container.removeAll();

            Connection selected = (Connection) typePicker.getSelectedItem();
            if(selected == null) return;

            for (MTAttributeType type : selected.getAttributeTypes()) {
                JLabel typeLabel = new JLabel();
                typeLabel.setText(type.getTitle());
                typeLabel.setIcon(new HiDpiIcon(type.getIconURL()));
                typeLabel.setOpaque(true);
                typeLabel.setBackground(UIColorScheme.PELRABEX_BACKGROUND);
                container.add(typeLabel);
            }
            if(resizeListener != null)
                resizeListener.run();
        });
        typePicker.setModel(typePickerModel);
        typePicker.setRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                Connection connection = (Connection) value;
                label.setText(connection.getName());
                label.setIcon(connection.getIcon());
            }
        });
        // A row move is applied to whichever connection is currently selected.
        container.addRowOrderListener((movedFrom, movedTo) -> {
            Connection selected = (Connection) typePicker.getSelectedItem();
            if(selected != null) {
                selected.changeRowOrder(movedFrom, movedTo);
            }
        });

        GraphicsDevice device = invoker.getGraphicsConfiguration().getDevice();
        DisplayMode display = device.getDisplayMode();
        double scaleY = device.getDefaultConfiguration().getDefaultTransform().getScaleY();
        // A scale whose integer part is 0 is treated as 1, which avoids dividing by zero.
        scaleY = (int) scaleY == 0 ? 1 : scaleY;
        // One third of the display height in logical pixels, at least 100. For example, 2160
        // pixels at scale 2.0 gives 1080 / 3 = 360.
        int height = Math.max(100, (int) (display.getHeight() / scaleY) / 3);

        // Because the listener is already registered, this selection fills the rows with the first
        // connection.
        typePicker.setSelectedIndex(0);
        scrollPane.setViewportView(container);
        add(typePicker, "cell 0 0");
        add(scrollPane, "cell 0 1, height %s".formatted(height));
    }

    /**
     * A connection may share attribute types with another, so collecting into a set merges
     * duplicates according to MTAttributeType's equals and hashCode.
     */
    public Set<MTAttributeType> getUpdatedTypes() {
        return connections
            .stream()
            .flatMap(connection -> connection.updateAttributes().stream())
            .collect(Collectors.toSet());
    }

    /**
     * A symbol type checks membership in the attribute's symbol map, and every other type checks
     * the models flag.
     */
    private boolean isConnected(Type type, MTAttributeType attributeType){
        if (type instanceof SymbolType) {
            return attributeType.getConnectedSymbolTypes().containsKey(type);
        }else {
            return attributeType.isConnectedToModels();
        }
    }

    private int getOrder(Type type, MTAttributeType attributeType){
        if (type instanceof SymbolType) {
            return attributeType.getConnectedSymbolTypes().get(type);
        }else {
            return attributeType.getConnectedToModelPosition();
        }
    }

    /**
     * Pairs an owning type with its mutable, ordered attribute list. hasChanges turns true on any
     * move, even one that restores the original order.
     */
    private static class Connection{
        private final List<MTAttributeType> attributeTypes;
        private final Type type;
        private final Icon icon;
        private final String name;
        private final boolean isModel;
        private boolean hasChanges;

        public Connection(Type type, List<MTAttributeType> attributeTypes){
            String name = type.getName();
            if(type instanceof ModelType) {
                name = Babel.getInstance().getString("ConnectAttributeAction.models");
            }
            Icon icon;
            if (type instanceof SymbolType) {
                // The icon is built from the first variant's ID, which requires the symbol type to
                // have at least one variant.
                icon = new HiDpiIcon(URLS.createURL("icon:symbol/24/" + ((SymbolType) type).getVariants().get(0).getID()));
            }else {
                icon = new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png"));
            }
            this.attributeTypes = attributeTypes;
            this.type = type;
            this.name = name;
            this.icon = icon;
            this.isModel = type instanceof ModelType;
            this.hasChanges = false;
        }

        public List<MTAttributeType> getAttributeTypes(){
            return attributeTypes;
        }

        public Icon getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        public boolean isModel() {
            return isModel;
        }

        /**
         * Removes the item, then inserts it at the target index in the shortened list. For
         * example, [a,b,c] with a move from 0 to 2 becomes [b,c,a].
         */
        public void changeRowOrder(int movedFrom, int movedTo){
            MTAttributeType removed = attributeTypes.remove(movedFrom);
            attributeTypes.add(movedTo, removed);
            hasChanges = true;
        }

        /**
         * An unchanged connection returns an empty set. Otherwise every attribute gets its current
         * list index as its new position for this type, and all of them are returned, not only the
         * ones that moved.
         */
        public Set<MTAttributeType> updateAttributes(){
            if(!hasChanges){
                return new HashSet<>();
            }
            for(int pos = 0; pos < attributeTypes.size(); pos++) {
                MTAttributeType attributeType = attributeTypes.get(pos);
                if (type instanceof SymbolType) {
                    attributeType.connectToSymbolType((SymbolType) type, pos);
                } else {
                    attributeType.connectToModels(pos);
                }
            }
            return new HashSet<>(attributeTypes);
        }
    }
}
