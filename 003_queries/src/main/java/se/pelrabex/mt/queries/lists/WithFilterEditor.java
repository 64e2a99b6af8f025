/*
 * Edits the filter conditions of a ListEditorModel.SequencePart in an application-modal dialog.
 * Each condition is a WithType paired with a string value, such as a UUID, a model type ID or a
 * wrapped attribute expression. The constructor copies the part's conditions into the working list
 * expressions and builds UUID lookup maps from the header lists passed in. A three-column table
 * shows that list, drawing and editing the kind and value cells with combo boxes; ExpressionsModel
 * turns stored strings into header objects for display and chosen objects back into strings, and
 * can open a chooser for a specific symbol or model. Only the OK button writes the working list
 * and the all/any choice back into the part, and getResult reports which button closed the dialog.
 */
package se.pelrabex.mt.queries.lists;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.ChooserDialogCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.boom.BooM;
import se.pelrabex.mt.boom.ParseResult;
import se.pelrabex.mt.queries.lists.ListEditorModel.WithType;
import se.pelrabex.mt.queries.storage.TypeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.tpp2.interpreter.generation.DataType;

/**
 * Because the dialog is application-modal, setVisible(true) blocks the caller until OK or Cancel
 * disposes it, so getResult can be read as soon as that call returns.
 */
public class WithFilterEditor extends javax.swing.JDialog {

    /**
     * Stays the result when the window is closed from its frame, since only the OK handler changes
     * result to OK_OPTION.
     */
    public static final int CANCEL_OPTION = 0;
    public static final int OK_OPTION = 1;

    /**
     * the UUID used for Category attributes
     */
    private final static String CATEGORY_UUID = "bd896b28-e40f-48bb-af24-5228c9fc6a1c";
    /**
     * the UUUID use for status attributes.
     */
    private final static String STATUS_UUID = "24f0233a-a965-4fb9-8966-e2606eedb181";

    private final MTStore store;
    private final TypeHelper typeHelper;
    private WidgetFactory widgets;
    private ContentSelectorFactory contentSelector;
    /**
     * The part being edited; it is only written in saveChanges, so cancelling leaves it as it was.
     */
    private ListEditorModel.SequencePart part;
    /**
     * Decides in several places whether a SPECIFIC condition refers to a model or to a symbol, and
     * which document wording the labels use.
     */
    private DataType selectableType;
    /**
     * Working copy of the conditions, one entry per table row in row order; ExpressionsModel reads
     * and mutates it, and saveChanges hands this same list to the part.
     */
    private List<Entry<ListEditorModel.WithType, String>> expressions;
    private ExpressionsModel model;
    private Action removeAction;
    private List<MTDocumentTypeHeader> documentTypes;
    /**
     * Keyed by the document type UUID turned into a string, the same "" + getUUID() form that
     * condition values store.
     */
    private Map<String, MTDocumentTypeHeader> documentTypeMap;
    /**
     * The symbol and model lists are the caller's lists, not copies, so symbols and models found
     * later by workspace lookup or a chooser are appended to the caller's caches too.
     */
    private List<MTSymbolHeader> symbols;
    private Map<String, MTSymbolHeader> symbolMap;
    private List<MTModelHeader> mtModels;
    /**
     * Keyed by UUID like symbolMap; the LinkedHashMap keeps models in list order.
     */
    private Map<String, MTModelHeader> modelMap;
    private List<ModelType> modelTypes;
    /**
     * One shared renderer per value kind, each wrapping a single combo box that is reused for
     * every row it paints.
     */
    private TableCellRenderer typeRenderer;
    private TableCellRenderer documentTypeRenderer;
    private TableCellRenderer symbolRenderer;
    private TableCellRenderer modelRenderer;
    private TableCellRenderer modelTypeRenderer;
    private TableCellRenderer categoryRenderer;
    private TableCellRenderer statusRenderer;
    /**
     * Copies of the caches, so later changes to the caller's lists do not affect the attribute
     * lookups.
     */
    private final List<MTAttributeType> attributeTypes;
    private final List<MTAttributeFilterType> attributeFilterTypes;

    /**
     * One selectable value of a category or status attribute: key is the attribute filter key,
     * title its display text, and boom the expression that is stored, wrapped, in the condition
     * value.
     */
    private final static class AttributeFiltering {

        private final Object key;
        private final String title;
        private final String boom;

        public AttributeFiltering(Object key, String title, String boom) {
            this.key = key;
            this.title = title;
            this.boom = boom;
        }

        public String getTitle() {
            return title;
        }

        public Object getKey() {
            return key;
        }

        public String getExpression() {
            return boom;
        }

        @Override
        public String toString() {
            return title;
        }

        @Override
        public int hashCode() {
            return 7 * key.hashCode() + 23 * title.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Equality looks at the key only, which lets JComboBox.setSelectedItem match an
            // instance rebuilt from a stored expression with the combo's own entry for the same
            // key.
            if (obj instanceof AttributeFiltering) {
                return Objects.equals(((AttributeFiltering) obj).key, key);
            }
            return false;
        }
    }

    private int result = CANCEL_OPTION;

    /**
     * Creates new form WithFilterEditor
     */
    public WithFilterEditor(Window parent,
            ListEditorModel.SequencePart part,
            DataType selectableType,
            List<MTDocumentTypeHeader> documentTypeCache,
            List<MTSymbolHeader> symbolCache,
            List<MTModelHeader> modelCache,
            List<MTAttributeType> attributeTypeCache,
            List<MTAttributeFilterType> attributeFilterTypeCache,
            WidgetFactory widgets,
            MTStore store,
            TypeHelper typeHelper,
            ContentSelectorFactory contentSelector) {
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        this.widgets = widgets;
        this.part = part;
        this.selectableType = selectableType;
        this.store = store;
        this.typeHelper = typeHelper;
        this.contentSelector = contentSelector;
        // initComponents must run first because it creates tblFilters and cbLogic, which the later
        // steps configure; the overridden table methods read expressions only when called, so the
        // table can exist before the list does.
        initComponents();

        documentTypes = documentTypeCache;
        symbols = symbolCache;
        mtModels = modelCache;
        attributeTypes = new ArrayList<>(attributeTypeCache);
        attributeFilterTypes = new ArrayList<>(attributeFilterTypeCache);

        // initData comes before createExpressions because the latter checks symbolMap and modelMap
        // for missing values, and createExpressions comes before createRenderers so that symbols
        // or models fetched during that lookup are already in the lists the renderer combos are
        // built from.
        initData();
        createExpressions(part);
        createRenderers();
        // Replaces the placeholder four-column model set in initComponents with the three-column
        // model over expressions.
        tblFilters.setModel(model = new ExpressionsModel());
        tblFilters.setSelectionModel(new IgnoreSelectionModel(tblFilters, 1, 2));
        // Column 0 is a narrow blank column; ExpressionsModel returns "" for it and never allows
        // editing there.
        tblFilters.getColumnModel().getColumn(0).setPreferredWidth(25);
        tblFilters.getColumnModel().getColumn(0).setMaxWidth(25);
        tblFilters.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The remove button is enabled only while at least one row is selected.
        tblFilters.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                removeAction.setEnabled(tblFilters.getSelectedRowCount() > 0);
            }
        });
        tblFilters.setRowHeight(20);

        // The index of this combo is what saveChanges reads: index 0 means all conditions must
        // match (and), index 1 means any one may match (or).
        DefaultComboBoxModel cbModel = new DefaultComboBoxModel();
        String allString = Babel.getInstance().getString("WithFilterEditor.allConditions");
        String anyString = Babel.getInstance().getString("WithFilterEditor.anyCondition");
        cbModel.addElement(allString);
        cbModel.addElement(anyString);
        cbLogic.setModel(cbModel);
        // The icon is chosen by comparing the item with the localized "all" text, so the first
        // item shows the and icon and every other item the or icon.
        cbLogic.setRenderer(new UIListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                String iconPath = "icon:t16/";
                iconPath += allString.equals(value) ? "logic_and.png" : "logic_or.png";
                label.setIcon(new HiDpiIcon(URLS.createURL(iconPath)));
                return label;
            }
        });
        // Choosing between all and any only matters with two or more conditions; addFilter and
        // removeFilters recompute this after each change.
        cbLogic.setEnabled(expressions.size() > 1);
        // With no existing condition set the default is all (index 0); otherwise isAnd picks 0 and
        // anything else 1.
        cbLogic.setSelectedIndex(part.getSymbolWithExpression() == null ? 0
                : part.getSymbolWithExpression().isAnd() ? 0 : 1);

        btnCancel.setText(Babel.getInstance().getString("Text.cancel"));
        btnOk.setText(Babel.getInstance().getString("Text.ok"));

        setupToolBar();
    }

    /**
     * Replaces the factory used for the model chooser; with a null factory, picking a specific
     * model logs a warning instead of opening a chooser.
     */
    public void setWidgetFactory(WidgetFactory widgets) {
        this.widgets = widgets;
    }

    /**
     * OK_OPTION only after the OK button has run saveChanges; CANCEL_OPTION in every other case.
     */
    public int getResult() {
        return result;
    }

    /**
     * Builds UUID lookup maps from the three header lists so stored string values can be turned
     * back into header objects; a later header with the same UUID replaces an earlier one in its
     * map.
     */
    private void initData() {
        documentTypeMap = new HashMap<>();
        documentTypes.stream().forEach(documentType -> {
            documentTypeMap.put("" + documentType.getUUID(), documentType);
        });
        symbolMap = new HashMap<>();
        symbols.stream().forEach(symbol -> {
            symbolMap.put(symbol.getUUID(), symbol);
        });
        modelMap = new LinkedHashMap<>();
        mtModels.stream().forEach(mtModel -> {
            modelMap.put(mtModel.getUUID(), mtModel);
        });
        modelTypes = typeHelper.getModelTypes();
    }

    /**
     * Offers the condition kinds allowed for the part's target symbol: a model target gets
     * category, status and specific, a document target gets only document type, and any other
     * target gets every WithType value. Each call builds a fresh combo, so editors and the kind
     * renderer never share one.
     */
    private JComboBox createTypeCombo() {
        // for models
        DefaultComboBoxModel cbModel = null;
        if (part.getTargetSymbol().isModel()) {
            cbModel = new DefaultComboBoxModel(new WithType[]{
                WithType.CATEGORY,
                WithType.STATUS,
                WithType.SPECIFIC
            });
        } else if (part.getTargetSymbol().isDocument()) {
            // for documents
            cbModel = new DefaultComboBoxModel(new WithType[]{
                WithType.DOCUMENTTYPE});
        } else {
            // symbols
            cbModel = new DefaultComboBoxModel(ListEditorModel.WithType.values());
        }
        JComboBox cb = new JComboBox(cbModel);
        cb.setRenderer(new ExpressionsListRenderer());
        return cb;
    }

    /**
     * When there are no document types a single blank item is added, so the combo is never empty
     * and can show a blank value, which saveChanges drops.
     */
    private JComboBox createDocumentTypeCombo() {
        DefaultComboBoxModel cbModel = new DefaultComboBoxModel(documentTypes.toArray());
        if (documentTypes.isEmpty()) {
            cbModel.addElement(" ");
        }
        JComboBox cb = new JComboBox(cbModel);
        cb.setRenderer(new ExpressionsListRenderer());
        return cb;
    }

    /**
     * The first two items are a blank and the localized "select" prompt, followed by the known
     * symbols. Picking the blank clears the condition; picking the prompt passes a String to
     * setValueAt, which opens the symbol chooser.
     */
    private JComboBox createSymbolCombo() {
        DefaultComboBoxModel cbModel = new DefaultComboBoxModel();
        cbModel.addElement(" ");
        cbModel.addElement(Babel.getInstance().getString("WithFilterEditor.select"));
        symbols.stream().forEach(symbol -> {
            cbModel.addElement(symbol);
        });
        JComboBox cb = new JComboBox(cbModel);
        cb.setRenderer(new ExpressionsListRenderer());
        return cb;
    }

    /**
     * Same layout as the symbol combo: a blank, the "select" prompt that makes setValueAt open the
     * model chooser, then the known models.
     */
    private JComboBox createModelCombo() {
        DefaultComboBoxModel cbModel = new DefaultComboBoxModel();
        cbModel.addElement(" ");
        cbModel.addElement(Babel.getInstance().getString("WithFilterEditor.select"));
        mtModels.stream().forEach(mtModel -> {
            cbModel.addElement(mtModel);
        });
        JComboBox cb = new JComboBox(cbModel);
        cb.setRenderer(new ExpressionsListRenderer());
        return cb;
    }

    /**
     * Lists every model type from typeHelper with no blank item, so a habitat condition edited
     * here always ends up holding one of them.
     */
    private JComboBox createModelTypeCombo() {
        DefaultComboBoxModel cbModel = new DefaultComboBoxModel(modelTypes.toArray());
        JComboBox cb = new JComboBox(cbModel);
        cb.setRenderer(new ExpressionsListRenderer());
        return cb;
    }

    /**
     * Finds the attribute type whose UUID matches, ignoring case, takes the first filter type
     * applicable to it, and turns each available key except "[no-option]" into an
     * AttributeFiltering with the key's title and a BooM expression. Category keys get '|'
     * characters inside the brackets and status keys do not: key k gives "([|k|]$" + uuid + "~)"
     * for category and "([k]$" + uuid + "~)" for status. When the attribute type or an applicable
     * filter is missing the result is an empty list.
     */
    private List<AttributeFiltering> createAttributeFilterings(String attributeTypeUUID) {
        return attributeTypes.stream().filter((type) -> type.getUUID().equalsIgnoreCase(attributeTypeUUID)).findAny()
                .flatMap((MTAttributeType attributeType) -> {
                    return attributeFilterTypes.stream()
                            .filter(filter -> filter.isApplicable(attributeType)).findAny()
                            .map(filter -> filter.createFilter(attributeType));
                })
                .map((MTAttributeFilter attributeFilter) -> {
                    return attributeFilter.getAvailableKeys().stream().filter(key -> !key.equals("[no-option]")).map((key) -> {
                        return new AttributeFiltering(key,
                                attributeFilter.getTitle(key),
                                (attributeTypeUUID.equals(CATEGORY_UUID) ? "([|" + key + "|]$" : "([" + key + "]$") + attributeTypeUUID + "~)");
                    }).collect(Collectors.toList());
                })
                .orElse(new ArrayList<>());
    }

    /**
     * Rebuilds the AttributeFiltering for a stored expression by parsing it with BooM and taking
     * its single string literal as the key. If the attribute type or filter is missing, the
     * expression does not parse, or it holds zero or several string literals, the Optional ends up
     * empty and a RuntimeException is thrown; ExpressionsModel.getValueAt catches it and returns
     * null for that cell.
     */
    private AttributeFiltering findAttributeFiltering(String attributeTypeUUID, Object boomExpr) {
        return attributeTypes.stream().filter((type) -> type.getUUID().equalsIgnoreCase(attributeTypeUUID)).findAny()
                .flatMap((MTAttributeType attributeType) -> {
                    return attributeFilterTypes.stream().filter(filter -> filter.isApplicable(attributeType)).findAny()
                            .map(filter -> filter.createFilter(attributeType));
                })
                .map((MTAttributeFilter attributeFilter) -> {
                    ParseResult pr = BooM.parseLogException((String) boomExpr);
                    if (pr.isParseOK()) {
                        Set<String> literals = BooM.stringLiterals(pr);
                        // Returning null from map empties the Optional, so this case also reaches
                        // orElseThrow.
                        if (literals.size() != 1) {
                            return null;
                        }
                        String literal = literals.iterator().next();

                        // For category the literal's first and last characters are dropped, the
                        // counterpart of the '|' characters createAttributeFilterings puts around
                        // category keys, so the key matches the combo entries.
                        if (attributeTypeUUID.equals(CATEGORY_UUID)) {
                            literal = literal.substring(1, literal.length() - 1);
                        }
                        // The stored expression is kept as it is, so writing this object back
                        // through setValueAt yields the same stored text.
                        return new AttributeFiltering(literal,
                                attributeFilter.getTitle(literal),
                                (String) boomExpr);
                    } else {
                        return null;
                    }
                })
                .orElseThrow(() -> new RuntimeException(String.format("failed to find AttributeFiltering for typeUUID='%s' and boomExpr='%s'", attributeTypeUUID, boomExpr)));
    }

    /**
     * Builds a combo of all values of the given attribute; a blank item is added when there are
     * none, so the combo is never empty.
     */
    private JComboBox createStatusOrCategoryCombo(String attributeTypeUuid) {
        List<AttributeFiltering> attributeFilterings = createAttributeFilterings(attributeTypeUuid);
        DefaultComboBoxModel cbModel = new DefaultComboBoxModel(attributeFilterings.toArray());
        if (attributeFilterings.isEmpty()) {
            cbModel.addElement(" ");
        }
        JComboBox cb = new JComboBox(cbModel);
        cb.setRenderer(new ExpressionsListRenderer());
        return cb;
    }

    /**
     * Each renderer gets its own combo built from the lists as they are now; items picked later
     * through a chooser are appended to the symbol and model renderer combos directly in
     * setValueAt.
     */
    private void createRenderers() {
        typeRenderer = new ExpressionsTableRenderer(createTypeCombo());
        documentTypeRenderer = new ExpressionsTableRenderer(createDocumentTypeCombo());
        symbolRenderer = new ExpressionsTableRenderer(createSymbolCombo());
        modelRenderer = new ExpressionsTableRenderer(createModelCombo());
        modelTypeRenderer = new ExpressionsTableRenderer(createModelTypeCombo());
        categoryRenderer = new ExpressionsTableRenderer(createStatusOrCategoryCombo(CATEGORY_UUID));
        statusRenderer = new ExpressionsTableRenderer(createStatusOrCategoryCombo(STATUS_UUID));
    }

    /**
     * Copies each stored entry into a new SimpleEntry so that edits change only the working list
     * until saveChanges. Habitat values are upper-cased, category and status values are kept, and
     * every other value goes through makeUUIDFromID so numeric document type IDs become UUIDs. A
     * SPECIFIC value missing from the local maps is looked up in the current workspace: when found
     * it is added to the caller's list and the map, and when it is not found or the lookup throws,
     * the value becomes a blank, which saveChanges drops.
     */
    private void createExpressions(ListEditorModel.SequencePart part) {
        expressions = new ArrayList<>();
        if (part.getSymbolWithExpression() != null) {
            for (Map.Entry<ListEditorModel.WithType, String> pair : part.getSymbolWithExpression().getExpressions()) {
                Map.Entry<ListEditorModel.WithType, String> copy = new AbstractMap.SimpleEntry<>(pair.getKey(), pair.getValue());
                if (copy.getKey() == ListEditorModel.WithType.HABITAT) {
                    copy.setValue(copy.getValue().toUpperCase());
                } else if (copy.getKey() == ListEditorModel.WithType.CATEGORY || copy.getKey() == ListEditorModel.WithType.STATUS) {
                    copy.setValue(copy.getValue());
                } else {

                    makeUUIDFromID(copy);
                }
                expressions.add(copy);
                // Symbols and models take separate branches chosen by the target symbol; for any
                // other target an unknown SPECIFIC value stays unchanged.
                if ((copy.getKey() == ListEditorModel.WithType.SPECIFIC)
                        && !symbolMap.containsKey(copy.getValue())
                        && part.getTargetSymbol().isSymbol()) {
                    MTSymbolHeader symbol = null;
                    try {
                        Logger.getLogger(getClass().getName()).log(Level.INFO, "Database call on EDT!");
                        // Runs the store query on the calling thread, which the INFO log line
                        // records.
                        symbol = store.getCurrentWorkspace().findSymbol(copy.getValue());
                        if (symbol != null) {
                            symbols.add(symbol);
                            symbolMap.put(copy.getValue(), symbol);
                        }
                    } catch (MTAccessException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        // The finally block also runs after MTAccessException, so a failed lookup
                        // blanks the value just as a missing symbol does.
                        if (symbol == null) {
                            copy.setValue(" ");
                        }
                    }
                } else if ((copy.getKey() == ListEditorModel.WithType.SPECIFIC)
                        && !modelMap.containsKey(copy.getValue())
                        && part.getTargetSymbol().isModel()) {
                    MTModelHeader mtModel = null;
                    try {
                        Logger.getLogger(getClass().getName()).log(Level.INFO, "Database call on EDT!");
                        mtModel = store.getCurrentWorkspace().findModel(copy.getValue());
                        if (mtModel != null) {
                            mtModels.add(mtModel);
                            modelMap.put(copy.getValue(), mtModel);
                        }
                    } catch (MTAccessException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        if (mtModel == null) {
                            copy.setValue(" ");
                        }
                    }

                }
            }
            // Selects "any" for an or-combined set; the constructor sets the index again after
            // installing the all/any items.
            if (part.getSymbolWithExpression().isOr()) {
                cbLogic.setSelectedIndex(1);
            }
        }
    }

    /**
     * Builds a JTable whose editor and renderer are chosen per cell from the row's WithType:
     * column 0 uses the JTable defaults, column 1 the kind combo, and column 2 a combo matching
     * the kind, with SPECIFIC using models or symbols depending on selectableType.
     */
    private JTable createTable() {
        JTable table = new JTable() {
            @Override
            public TableCellEditor getCellEditor(int row, int column) {
                // The view row is used directly as an index into expressions, which matches the
                // model row only while no row sorter is installed.
                WithType type = expressions.get(row).getKey();
                if (column == 0) {
                    return super.getCellEditor(row, column);
                } else if (column == 1) {
                    // Editors are built anew for each edit, so their items reflect the lists at
                    // that moment, including values added by earlier chooser picks.
                    return new DefaultCellEditor(createTypeCombo());
                }
                switch (type) {
                    case DOCUMENTTYPE:
                        return new DefaultCellEditor(createDocumentTypeCombo());
                    case HABITAT:
                        return new DefaultCellEditor(createModelTypeCombo());
                    case SPECIFIC:
                        if (selectableType.isModel()) {
                            return new DefaultCellEditor(createModelCombo());
                        }
                        return new DefaultCellEditor(createSymbolCombo());
                    case CATEGORY:
                        return new DefaultCellEditor(createStatusOrCategoryCombo(CATEGORY_UUID));
                    case STATUS:
                        return new DefaultCellEditor(createStatusOrCategoryCombo(STATUS_UUID));
                    // Kinds not handled above get no editor from this override.
                    default:
                        return null;
                }
            }

            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                WithType type = expressions.get(row).getKey();
                if (column == 0) {
                    return super.getCellRenderer(row, column);
                } else if (column == 1) {
                    return typeRenderer;
                }
                switch (type) {
                    case DOCUMENTTYPE:
                        return documentTypeRenderer;
                    case HABITAT:
                        return modelTypeRenderer;
                    case SPECIFIC:
                        if (selectableType.isModel()) {
                            return modelRenderer;
                        }
                        return symbolRenderer;
                    case CATEGORY:
                        return categoryRenderer;
                    case STATUS:
                        return statusRenderer;
                    default:
                        return null;
                }
            }
        };
        return table;
    }

    /**
     * Drops every condition whose value is blank, including added rows that never got a value and
     * rows blanked by a failed lookup. An empty result removes the condition set from the part;
     * otherwise the part gets the working list itself, creating the condition object when missing,
     * with and chosen when the logic combo is on index 0 (all).
     */
    private void saveChanges() {
        Iterator<Entry<ListEditorModel.WithType, String>> it = expressions.iterator();
        while (it.hasNext()) {
            Entry<ListEditorModel.WithType, String> filter = it.next();
            if (filter.getValue().trim().isEmpty()) {
                it.remove();
            }
        }

        if (expressions.isEmpty()) {
            part.setSymbolWithExpression(null);
        } else {
            if (part.getSymbolWithExpression() == null) {
                part.setSymbolWithExpression(new ListEditorModel.With());
            }
            part.getSymbolWithExpression().setExpressions(expressions);
            part.getSymbolWithExpression().setAnd(cbLogic.getSelectedIndex() == 0);
        }
    }

    /**
     * Leaves a value that parses as a UUID unchanged. Otherwise the value is read as a long
     * document type ID and replaced with the UUID of the first document type with that ID; for
     * example "42" becomes the UUID of the type whose getID() is 42. A number with no matching
     * type stays as it is, and a value that is neither a UUID nor a number makes Long.parseLong
     * throw NumberFormatException to the caller.
     */
    private void makeUUIDFromID(Entry<ListEditorModel.WithType, String> copy) {
        long id;
        String idOrUUID = copy.getValue();
        try {
            UUID.fromString(idOrUUID);
        } catch (IllegalArgumentException ex) {
            // is not a UUID
            id = Long.parseLong(idOrUUID);
            for (MTDocumentTypeHeader type : documentTypes) {
                if (type.getID() == id) {
                    copy.setValue(type.getUUID());
                    break;
                }
            }
        }
    }

    /**
     * Table model over the working list with three columns: a blank marker column, the condition
     * kind and the value. Values are stored as strings but exposed as header objects, model types
     * or AttributeFiltering instances, which is what the combo renderers and editors select and
     * hand back.
     */
    private class ExpressionsModel extends AbstractTableModel {

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public int getRowCount() {
            return expressions.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            WithType type = expressions.get(rowIndex).getKey();
            if (columnIndex == 0) {
                return "";
            } else if (columnIndex == 1) {
                return type;
            }
            // For column 2 the stored string is resolved to the object the value combo holds, so
            // setSelectedItem in the renderer can pick it.
            String value = expressions.get(rowIndex).getValue();

            // Blank values render as an empty cell before any lookup is tried.
            if (value.trim().isEmpty()) {
                return "";
            }

            // Category and status values are stored wrapped in "[{" and "}]" by setValueAt; the
            // wrapper is removed here before the expression is parsed, so "[{E}]" becomes "E".
            if (value.startsWith("[{") && value.endsWith("}]")) {
                if (type == ListEditorModel.WithType.STATUS || type == ListEditorModel.WithType.CATEGORY) {
                    value = value.substring(2, value.length() - 2);
                }
            }

            try {
                switch (type) {
                    case DOCUMENTTYPE:
                        // Null when no document type has this UUID.
                        return documentTypeMap.get(value);
                    case HABITAT:
                        // An unknown model type ID is shown as the first model type.
                        return typeHelper
                                .getModelType(value)
                                .orElse(modelTypes.get(0));
                    case SPECIFIC: {
                        if (selectableType.isModel()) {
                            MTModelHeader model = modelMap.get(value);
                            // Missing models and symbols show as the blank item their combos start
                            // with.
                            return model == null ? " " : model;
                        } else {
                            MTSymbolHeader symbol = symbolMap.get(value);
                            return symbol == null ? " " : symbol;
                        }
                    }
                    case CATEGORY: {

                        // findAttributeFiltering throws when the expression cannot be matched; the
                        // catch below logs it and the cell gets null.
                        return findAttributeFiltering(CATEGORY_UUID, value);

                    }
                    case STATUS: {
                        return findAttributeFiltering(STATUS_UUID, value);
                    }
                }

                return null;
            } catch (Exception ex) {
                Logger.getLogger(ExpressionsModel.class.getName()).log(Level.SEVERE, "failed to render expression", ex);
                return null;
            }
        }

        /**
         * Only the marker column is read-only; the kind and value cells can be edited in every
         * row.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return "";
            } else if (column == 1) {
                return Babel.getInstance().getString("WithFilterEditor.filterType");
            } else {
                return Babel.getInstance().getString("WithFilterEditor.filterValue");
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 0) {
                return String.class;
            } else {
                return super.getColumnClass(columnIndex);
            }
        }

        /**
         * Appends at the end and reports just the one inserted row.
         */
        private void addFilter(Map.Entry<ListEditorModel.WithType, String> filter) {
            int index = expressions.size();
            expressions.add(filter);
            fireTableRowsInserted(index, index);
        }

        /**
         * Removes the given entries and reloads the whole table, since the removed rows need not
         * be contiguous.
         */
        private void removeAll(Collection removed) {
            expressions.removeAll(removed);
            fireTableDataChanged();
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            Map.Entry<ListEditorModel.WithType, String> filter = expressions.get(rowIndex);
            WithType currentType = expressions.get(rowIndex).getKey();
            if (columnIndex == 0) {
                //no op
            } else if (columnIndex == 1) {
                // Changing the kind replaces the row's entry with a fresh one holding a default
                // value: the first document type's UUID (or a blank when there are none), the
                // first model type's ID, or a blank for SPECIFIC, while category, status and any
                // other kind start with an empty string. Blank defaults are dropped on save unless
                // a value is chosen afterwards.
                WithType newType = (WithType) aValue;
                String value = "";
                switch (newType) {
                    case DOCUMENTTYPE:
                        value = documentTypes.isEmpty()
                                ? " "
                                : "" + documentTypes.get(0).getUUID();
                        break;
                    case HABITAT:
                        value = modelTypes.get(0).getID();
                        break;
                    case SPECIFIC:
                        value = " ";
                        break;
                }
                expressions.set(rowIndex, new AbstractMap.SimpleEntry<>(newType, value));
            } else {
                // Objects picked in a value combo are stored as their UUID or ID; an
                // AttributeFiltering is stored as its expression wrapped in "[{" and "}]", which
                // getValueAt strips again.
                if (aValue instanceof MTDocumentTypeHeader) {
                    filter.setValue("" + ((MTDocumentTypeHeader) aValue).getUUID());
                } else if (aValue instanceof MTSymbolHeader) {
                    filter.setValue("" + ((MTSymbolHeader) aValue).getUUID());
                } else if (aValue instanceof MTModelHeader) {
                    filter.setValue("" + ((MTModelHeader) aValue).getUUID());
                } else if (aValue instanceof ModelType) {
                    filter.setValue(((ModelType) aValue).getID());
                } else if (aValue instanceof AttributeFiltering) {
                    filter.setValue("[{" + ((AttributeFiltering) aValue).getExpression() + "}]");
                } else {

                    // Any other value is a String: a blank item, a habitat ID, or the "select"
                    // prompt of the symbol or model combo. Blanks and habitat strings are stored
                    // as they are; for a SPECIFIC row a non-blank string opens a chooser instead
                    // of being stored.
                    String s = (String) aValue;
                    if (s.trim().isEmpty()) {
                        filter.setValue(s);
                    } else if (currentType == ListEditorModel.WithType.HABITAT) {
                        filter.setValue(s);
                    } else if (currentType == ListEditorModel.WithType.SPECIFIC) {
                        if (selectableType.isModel()) {
                            // The model chooser comes from the widget factory only when it lists
                            // MTModelHeader among its choosable types; otherwise a warning is
                            // logged and the value is left unchanged.
                            if (widgets != null
                                    && widgets.getChoosableTypes().contains(MTModelHeader.class)) {
                                JDialog dialog = widgets.createChooserDialog(
                                        MTModelHeader.class,
                                        false,// Select multiple rows
                                        null,
                                        new ChooserDialogCallback<MTModelHeader>() {
                                            @Override
                                            public void cancelled() {
                                                //do nothing
                                            }

                                            @Override
                                            public void done(List<MTModelHeader> chosenValues) {
                                                // Only the first chosen model is used. It is added
                                                // to the caller's model list, the lookup map and the
                                                // shared model renderer's combo, so that getValueAt
                                                // can resolve the new UUID and the renderer can
                                                // select it.
                                                MTModelHeader chosenValue = chosenValues.get(0);
                                                mtModels.add(chosenValue);
                                                modelMap.put(chosenValue.getUUID(), chosenValue);
                                                filter.setValue(chosenValue.getUUID());
                                                DefaultComboBoxModel rendererModel = (DefaultComboBoxModel) ((ExpressionsTableRenderer) modelRenderer).combo.getModel();
                                                rendererModel.addElement(chosenValue);
                                            }
                                        },
                                        SwingUtilities.getWindowAncestor(WithFilterEditor.this),
                                        true,// Model
                                        true// Display Dialog
                                );

                                if (dialog != null) {
                                    dialog.setTitle(Babel.getInstance().getString("chooser.title.model"));
                                    dialog.setVisible(true);
                                }
                            } else {
                                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not find a suitable model chooser");
                            }
                        } else {
                            // Symbols are picked in a SymbolChooserDialog for the symbol type
                            // named after selectableType; the selection is read after setVisible
                            // returns, and a null selection leaves the value as it was.
                            SymbolType symbolType = typeHelper.getSymbolTypeOrUnknown(selectableType.name());

                            Window parent = SwingUtilities.getWindowAncestor(WithFilterEditor.this);
                            SymbolChooserDialog chooser = new SymbolChooserDialog(
                                    parent,
                                    contentSelector,
                                    symbolType
                            );
                            chooser.setLocationRelativeTo(parent);
                            chooser.setVisible(true);
                            if (chooser.getSelectedSymbol() != null) {
                                MTSymbolHeader symbol = chooser.getSelectedSymbol();
                                // As with models, the chosen symbol goes into the caller's list,
                                // the map and the shared renderer combo so the cell can show it.
                                symbols.add(symbol);
                                symbolMap.put(symbol.getUUID(), symbol);
                                filter.setValue(symbol.getUUID());

                                DefaultComboBoxModel rendererModel = (DefaultComboBoxModel) ((ExpressionsTableRenderer) symbolRenderer).combo.getModel();
                                rendererModel.addElement(symbol);
                            }

                        }
                    }
                }
            }
            // Both cells are refreshed because a change of kind also resets the value.
            fireTableCellUpdated(rowIndex, 1);
            fireTableCellUpdated(rowIndex, 2);
        }

    }

    /**
     * Sets the text and icon of a list or combo label for each kind of value. A WithType gets a
     * localized phrase, with wording for document type and specific rows that depends on
     * selectableType; headers and model types show their title or name and an icon looked up by
     * variant or type ID; anything else shows its toString text, or nothing for null, with no
     * icon.
     */
    private void updateRendererLabel(JLabel label, Object value, boolean selected) {

        if (value instanceof ListEditorModel.WithType) {
            switch ((ListEditorModel.WithType) value) {
                case DOCUMENTTYPE:
                    if (selectableType.isDocument()) {
                        label.setText(Babel.getInstance().getString("WithFilterEditor.ofType"));
                    } else {
                        label.setText(Babel.getInstance().getString("WithFilterEditor.withDocumentOfType"));
                    }
                    break;
                case HABITAT:
                    label.setText(Babel.getInstance().getString("WithFilterEditor.inModelOfType"));
                    break;
                case SPECIFIC:
                    if (selectableType.isModel()) {
                        label.setText(Babel.getInstance().getString("WithFilterEditor.specificModel"));
                    } else {
                        label.setText(Babel.getInstance().getString("WithFilterEditor.specificObject"));
                    }
                    break;
                case CATEGORY:
                    label.setText(Babel.getInstance().getString("WithFilterEditor.withCategory"));
                    break;
                case STATUS:
                    label.setText(Babel.getInstance().getString("WithFilterEditor.withStatus"));
                    break;
            }
        } else if (value instanceof MTDocumentTypeHeader) {
            MTDocumentTypeHeader obj = (MTDocumentTypeHeader) value;
            label.setText(obj.getTitle());
            label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/tag.png")));
        } else if (value instanceof MTSymbolHeader) {
            MTSymbolHeader obj = (MTSymbolHeader) value;
            label.setText(obj.getTitle());
            label.setIcon(new HiDpiIcon(URLS.createURL("type-icon:symbol/16/" + obj.getVariant().getID())));
        } else if (value instanceof ModelType) {
            ModelType modelType = (ModelType) value;
            label.setText(modelType.getName());
            label.setIcon(new HiDpiIcon(URLS.createURL("type-icon:model/16/" + modelType.getID())));
        } else if (value instanceof MTModelHeader) {
            MTModelHeader obj = (MTModelHeader) value;
            label.setText(obj.getTitle());
            label.setIcon(new HiDpiIcon(URLS.createURL("type-icon:model/16/" + obj.getTypeID())));
        } else {
            label.setText(value == null ? "" : value.toString());
            label.setIcon(null);
        }
    }

    /**
     * Paints a cell by selecting the value in its one combo and returning that combo, so the value
     * must be equal to an item in the combo's model to appear selected. The combo field is also
     * used by setValueAt to append items picked in a chooser.
     */
    private class ExpressionsTableRenderer implements TableCellRenderer {

        private JComboBox combo;

        public ExpressionsTableRenderer(JComboBox combo) {
            this.combo = combo;
            combo.setRenderer(new ExpressionsListRenderer());
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            combo.setSelectedItem(value);
            return combo;
        }

    }

    /**
     * Hands all text and icons to updateRendererLabel after the base renderer has prepared the
     * label for the selection state.
     */
    private class ExpressionsListRenderer extends UIListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            updateRendererLabel(this, value, isSelected);
            return this;
        }
    }

    /**
     * The cast works because initComponents creates jToolBar1 as a UIToolBar. The remove action
     * starts disabled and is enabled by the table's selection listener set up in the constructor.
     */
    private void setupToolBar() {
        UIToolBar tb = (UIToolBar) jToolBar1;

        tb.addTop(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/plus.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                WithFilterEditor.this.addFilter();
            }
        });

        removeAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/delete.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                WithFilterEditor.this.removeFilters();
            }
        };
        removeAction.setEnabled(false);
        tb.addTop(removeAction);
    }

    /**
     * For a document target a new row is a document type condition holding the first document
     * type's UUID; for any other target it is a SPECIFIC condition with an empty value, which
     * saveChanges drops unless a value is chosen.
     */
    private void addFilter() {
        Map.Entry<ListEditorModel.WithType, String> filter;
        if (!selectableType.isDocument()) {
            filter = new AbstractMap.SimpleEntry<>(WithType.SPECIFIC, "");
        } else {
            filter = new AbstractMap.SimpleEntry<>(WithType.DOCUMENTTYPE, "");
            if (!documentTypes.isEmpty()) {
                filter.setValue("" + documentTypes.get(0).getUUID());
            }
        }
        model.addFilter(filter);
        cbLogic.setEnabled(expressions.size() > 1);
    }

    /**
     * Any running cell edit is stopped first, so its value is stored before rows are removed and
     * does not land on a shifted row. Selected view rows are converted to model rows and their
     * entries collected in an identity set, so entries merely equal in key and value stay: with
     * two rows both SPECIFIC with "" and only the first selected, only the first is removed.
     */
    private void removeFilters() {
        if (tblFilters.getCellEditor() != null) {
            tblFilters.getCellEditor().stopCellEditing();
        }
        Set remove = Collections.newSetFromMap(new IdentityHashMap());
        for (int row : tblFilters.getSelectedRows()) {
            row = tblFilters.convertRowIndexToModel(row);
            remove.add(expressions.get(row));
        }
        model.removeAll(remove);
        cbLogic.setEnabled(expressions.size() > 1);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        btnCancel = new javax.swing.JButton();
        btnOk = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        // The table comes from createTable instead of a plain JTable so that its per-row editor
        // and renderer overrides are in place.
        tblFilters = createTable();
        jSeparator1 = new javax.swing.JSeparator();
        cbLogic = new javax.swing.JComboBox<>();
        // Created as a UIToolBar because setupToolBar casts it and uses addTop.
        jToolBar1 = new UIToolBar(JToolBar.VERTICAL);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setText("Ok");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        tblFilters.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(tblFilters);

        cbLogic.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator1, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnOk)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel, javax.swing.GroupLayout.PREFERRED_SIZE, 94, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(cbLogic, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 446, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {btnCancel, btnOk});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jToolBar1, javax.swing.GroupLayout.DEFAULT_SIZE, 206, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbLogic, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnOk))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Cancel discards every edit, since the part is only written in saveChanges.
     */
    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        result = CANCEL_OPTION;
        dispose();
    }//GEN-LAST:event_btnCancelActionPerformed

    /**
     * saveChanges runs before result is set, so the part already holds the edits when the caller
     * sees OK_OPTION.
     */
    private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOkActionPerformed
        saveChanges();
        result = OK_OPTION;
        dispose();
    }//GEN-LAST:event_btnOkActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnOk;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JComboBox<String> cbLogic;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JTable tblFilters;
    // End of variables declaration//GEN-END:variables
}
