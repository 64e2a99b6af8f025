package se.pelrabex.mt.queries.lists;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory.QueryType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.builders.filters.QueryTypeFilter;
import se.pelrabex.mt.queries.storage.TypeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.tpp2.interpreter.generation.DataType;

/**
 * Graphical editor of one filter of a list: its parts top down, each with its conditions, and the
 * parts of a relation's sub-sequence indented below it. Every edit goes into the filter model and
 * is reported through listChanged.
 */
public abstract class ListFilterEditor extends JPanel implements TreeModelListener {

    private static final Babel langBundle = Babel.getInstance();

    private final ListFilterModel filterModel;
    private final WidgetFactory widgets;
    private final TypeHelper typeHelper;
    private final MTStore store;
    private final ContentSelectorFactory contentSelector;
    private final JPanel partsPanel = new JPanel(new VerticalLayout());
    /** Choices made in condition editors, kept for the next one. */
    private final List<MTSymbolHeader> symbolCache = new ArrayList<>();
    private final List<MTModelHeader> modelCache = new ArrayList<>();
    private boolean newFilter;

    /** Called after every change of the filter. */
    public abstract void listChanged();

    public ListFilterEditor(ListFilterModel filterModel, DrawableIconFactory iconFactory, WidgetFactory widgets,
            TypeHelper typeHelper, MTStore store, ContentSelectorFactory contentSelector, boolean newFilter) {
        super(new BorderLayout());
        this.filterModel = filterModel;
        this.widgets = widgets;
        this.typeHelper = typeHelper;
        this.store = store;
        this.contentSelector = contentSelector;
        this.newFilter = newFilter;
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
                BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR)));

        final UIToolBar tb = new UIToolBar(UIToolBar.HORIZONTAL);
        tb.addLeft(new JLabel(langBundle.getString("ListFilterEditor.filter")));
        tb.addRight(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t16/delete.png"))) {
            {
                putValue(SHORT_DESCRIPTION, langBundle.getString("ListFilterEditor.removeFilter"));
            }

            /** A list keeps its last filter. */
            @Override
            public void actionPerformed(ActionEvent e) {
                if (filterModel.getEditorModel().getFilters().size() > 1) {
                    filterModel.getEditorModel().removeFilter(filterModel.getFilter());
                    listChanged();
                }
            }
        });
        tb.addRight(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t16/plus.png"))) {
            {
                putValue(SHORT_DESCRIPTION, langBundle.getString("ListFilterEditor.addFilter"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                filterModel.getEditorModel().addFilter(filterModel.getFilter());
                listChanged();
            }
        });
        add(tb, BorderLayout.NORTH);

        partsPanel.setOpaque(false);
        add(partsPanel, BorderLayout.CENTER);
        filterModel.addTreeModelListener(this);
        createParts();
    }

    public ListFilterModel getFilterModel() {
        return filterModel;
    }

    /** A new filter is scrolled into view once it is shown. */
    @Override
    public void addNotify() {
        super.addNotify();
        if (newFilter) {
            newFilter = false;
            SwingUtilities.invokeLater(() -> scrollRectToVisible(new Rectangle(0, 0, getWidth(), getHeight())));
        }
    }

    @Override
    public void treeNodesChanged(TreeModelEvent e) {
        changed();
    }

    @Override
    public void treeNodesInserted(TreeModelEvent e) {
        changed();
    }

    @Override
    public void treeNodesRemoved(TreeModelEvent e) {
        changed();
    }

    @Override
    public void treeStructureChanged(TreeModelEvent e) {
        changed();
    }

    private void changed() {
        createParts();
        listChanged();
    }

    private void createParts() {
        partsPanel.removeAll();
        final ListEditorModel.Sequence root = filterModel.getFilter();
        final List<ListEditorModel.SequencePart> parts = root.getParts();
        for (int i = 0; i < parts.size(); i++) {
            addPart(root, parts.get(i), 0, i > 0);
        }
        // A document list takes one "contained in" part at most.
        if (!parts.isEmpty() && !(parts.get(0).getTargetSymbol().isDocument() && parts.size() >= 2)) {
            partsPanel.add(createAddButton(root, 0));
        }
        partsPanel.revalidate();
        partsPanel.repaint();
    }

    /**
     * The parent is the sequence holding the part, or the relation part whose sub-sequence holds
     * it. A relation part stands for the first part of its sub-sequence, so only the later parts
     * of the sub-sequence are shown below it.
     */
    private void addPart(Object parent, ListEditorModel.SequencePart part, int depth, boolean removable) {
        final JPanel row = new JPanel(new HorizontalLayout(4));
        row.setOpaque(false);
        row.setBorder(BorderFactory.createEmptyBorder(2, 4 + depth * 20, 2, 4));
        final DataType target = part.getTargetSymbol();
        if (part.getDocumentContainedInModelUUID() != null) {
            row.add(new JLabel(langBundle.getString("ListFilterEditor.containedIn"), getIcon(DataType.MODEL), JLabel.LEADING));
            row.add(new JButton(new AbstractAction(getModelTitle(part.getDocumentContainedInModelUUID())) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    chooseModel(part);
                }
            }));
        } else {
            final String prefix = part.hasModelContainingSymbol() ? langBundle.getString("ListFilterEditor.containing") + " "
                    : part.getRelationType() != null ? langBundle.getString("ListFilterEditor.relatedBy") + " " : "";
            row.add(new JLabel(prefix + getName(target), getIcon(target), JLabel.LEADING));
            final ListEditorModel.With with = part.getSymbolWithExpression();
            row.add(new JButton(new AbstractAction(with == null ? langBundle.getString("ListFilterEditor.any")
                    : String.format(langBundle.getString("ListFilterEditor.conditions"), with.getExpressions().size()),
                    new HiDpiIcon(URLS.createURL("icon:t16/funnel.png"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    editConditions(part);
                }
            }));
        }
        if (removable) {
            row.add(new JButton(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t16/color1=505050/delete.png"))) {
                {
                    putValue(SHORT_DESCRIPTION, langBundle.getString("ListFilterEditor.removeConstraint"));
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    filterModel.removePart(parent, part);
                }
            }));
        }
        partsPanel.add(row);
        if (part.getRelationType() != null && part.getSubSequence() != null) {
            final List<ListEditorModel.SequencePart> subParts = part.getSubSequence().getParts();
            for (int i = 1; i < subParts.size(); i++) {
                addPart(part, subParts.get(i), depth + 1, true);
            }
            partsPanel.add(createAddButton(part, depth + 1));
        }
    }

    /**
     * Symbols and models are constrained by a symbol type the user picks; documents by the model
     * they are contained in.
     */
    private JButton createAddButton(Object parent, int depth) {
        final JButton button = new JButton();
        button.setAction(new AbstractAction(langBundle.getString("ListFilterEditor.addConstraint"),
                new HiDpiIcon(URLS.createURL("icon:t16/plus.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                final List<ListEditorModel.SequencePart> parts = parent instanceof ListEditorModel.SequencePart part
                        ? part.getSubSequence().getParts() : ((ListEditorModel.Sequence) parent).getParts();
                if (parts.get(0).getTargetSymbol().isDocument()) {
                    filterModel.addNewPart(parent);
                    return;
                }
                final JPopupMenu menu = new JPopupMenu();
                for (SymbolType type : typeHelper.getSymbolTypes()) {
                    final JMenuItem item = new JMenuItem(type.getName(), getIcon(type));
                    item.addActionListener(evt -> addTypedPart(parent, parts, DataType.fromString("s@", type.getID())));
                    menu.add(item);
                }
                menu.show(button, 0, button.getHeight());
            }
        });
        button.setBorder(BorderFactory.createEmptyBorder(2, 4 + depth * 20, 2, 4));
        button.setHorizontalAlignment(JButton.LEADING);
        return button;
    }

    /**
     * The filter model adds a part for the process type (a forward flow relation, or the symbol a
     * model contains); it is replaced by one for the chosen type.
     */
    private void addTypedPart(Object parent, List<ListEditorModel.SequencePart> parts, DataType type) {
        filterModel.addNewPart(parent);
        final int index = parts.size() - 1;
        final ListEditorModel.SequencePart added = parts.get(index);
        final ListEditorModel.SequencePart part = new ListEditorModel.SequencePart(type);
        if (added.hasModelContainingSymbol()) {
            part.setModelContainingSymbol(type);
        } else if (added.getRelationType() != null) {
            part.setRelationType(added.getRelationType());
            part.setRelationForward(true);
            part.setSubSequence(added.getSubSequence());
            added.getSubSequence().getParts().set(0, new ListEditorModel.SequencePart(type));
        }
        parts.set(index, part);
        changed();
    }

    private void editConditions(ListEditorModel.SequencePart part) {
        final List<MTDocumentTypeHeader> documentTypes = new ArrayList<>(store.getCurrentRepository().findDocumentTypeHeaders());
        final List<MTAttributeType> attributeTypes = store.getCurrentRepository().findAttributeTypes();
        final Window parent = SwingUtilities.getWindowAncestor(this);
        final WithFilterEditor editor = new WithFilterEditor(parent, part, part.getTargetSymbol(), documentTypes,
                symbolCache, modelCache, attributeTypes, new ArrayList<>(), widgets, store, typeHelper, contentSelector);
        editor.setLocationRelativeTo(parent);
        editor.setVisible(true);
        if (editor.getResult() == WithFilterEditor.OK_OPTION) {
            changed();
        }
    }

    private void chooseModel(ListEditorModel.SequencePart part) {
        final Window parent = SwingUtilities.getWindowAncestor(this);
        final ModelChooserDialog chooser = new ModelChooserDialog(parent, contentSelector, null);
        chooser.setLocationRelativeTo(parent);
        chooser.setVisible(true);
        if (chooser.getSelectedModel() != null) {
            part.setDocumentContainedInModelUUID(chooser.getSelectedModel().getUUID());
            changed();
        }
    }

    /** The placeholder of a model not chosen yet reads as a prompt. */
    private String getModelTitle(String uuid) {
        if (ListEditorModel.NEW_DOCUMENT_LIST_UUID.equals(uuid)) {
            return langBundle.getString("ListFilterEditor.chooseModel");
        }
        final List<MTModel> models = store.getCurrentWorkspace().findModelsByUUID(List.of(uuid));
        return models.isEmpty() ? uuid : models.get(0).getTitle();
    }

    private String getName(DataType type) {
        if (type.isModel()) {
            return QueryTypeFilter.getTypeName(QueryType.MODEL, null, null);
        } else if (type.isDocument()) {
            return QueryTypeFilter.getTypeName(QueryType.DOCUMENT, null, null);
        }
        return getSymbolType(type).getName();
    }

    private Icon getIcon(DataType type) {
        if (type.isModel()) {
            return QueryTypeFilter.getTypeIcon(16, QueryType.MODEL, null, null);
        } else if (type.isDocument()) {
            return QueryTypeFilter.getTypeIcon(16, QueryType.DOCUMENT, null, null);
        }
        return getIcon(getSymbolType(type));
    }

    private Icon getIcon(SymbolType type) {
        return new HiDpiIcon(URLS.createURL("type-icon:symbol/16/" + type.getVariants().get(0).getID()));
    }

    /** Data type names are upper-cased symbol type IDs. */
    private SymbolType getSymbolType(DataType type) {
        return typeHelper.getSymbolTypes().stream().filter(t -> t.getID().equalsIgnoreCase(type.name())).findAny()
                .orElse(typeHelper.getSymbolTypeOrUnknown(type.name()));
    }
}
