package se.pelrabex.mt.ui.checklist.impl;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.checklist.MultiSelector;
import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;
import se.pelrabex.mt.ui.checklist.UIChecklistEditor;
import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.chips.UIChiplist;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Checklist that allows the user to select one or more items from a list
 * and is structured as follows:
 * - A panel with all the selected items
 * The list is filterable.
 * - A panel with all the available items that the user can select.
 * The list is filterable.
 *
 * @param <ID> The ID of an item
 * @param <T>  The type of the item
 */
public abstract class AbstractUIChecklist<ID, T> extends JPanel {

  private static final Logger LOG = Logger.getLogger(AbstractUIChecklist.class.getName());

  private final JLabel selectedHeader = new JLabel("Selected");
  private final JTextFieldHint selectedFilter = new JTextFieldHint("Filter");
  private final UIChiplist<T> chiplist;

  private final JLabel sourceHeader = new JLabel("Source");
  private final JTextFieldHint checklistFilter = new JTextFieldHint("Filter");

  /**
   * This pool is shared with the checklist model and is shut down by dispose. After that, the
   * model cannot submit new tasks. Use setDisposeOnRemove(false) if the panel is removed and added
   * back.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final SelectedListModel<ID, T> selectedModel;
  private final ChecklistList<ID, T> checklistList;
  private final ChecklistModel<ID, T> checklistModel;
  private final UIChecklistEditor<T> editor;
  private final MultiSelector<ID, T> browser;

  private boolean showSelected = true;
  private boolean showSelectionFilter = true;
  private boolean showChecklistFilter = true;
  private boolean disposeOnRemove = true;

  public AbstractUIChecklist(UIChecklistDataSource<ID, T> dataSource,
                             UIChecklistItemViewer<T> viewer,
                             UIChecklistEditor<T> editor,
                             Predicate<T> removeAction) {
    this(dataSource, viewer, editor, null, removeAction);
  }

  /**
   * @param browser when not null, a button below the checklist shows it in a popup, and the items
   *                chosen there become selected in the checklist
   */
  public AbstractUIChecklist(UIChecklistDataSource<ID, T> dataSource,
                             UIChecklistItemViewer<T> viewer,
                             UIChecklistEditor<T> editor,
                             MultiSelector<ID, T> browser,
                             Predicate<T> removeAction) {
    this.browser = browser;
    // The model must exist first, because selectedModel and checklistList both wrap it.
    this.checklistModel = new ChecklistModel<>(dataSource, executor);
    ChecklistRenderer<T> renderer = new ChecklistRenderer<T>(
        viewer,
        new ImageIcon(getClass().getResource("/icons/small/pencil.png")),
        new ImageIcon(getClass().getResource("/icons/small/garbage_can.png")),
        new ImageIcon(getClass().getResource("/icons/small/delete.png")));
    this.selectedModel = new SelectedListModel<>(checklistModel, fn(dataSource));
    this.chiplist = new UIChiplist<>(selectedModel, viewer);
    this.checklistList = new ChecklistList<>(checklistModel, dataSource, renderer, selectedModel, editor, removeAction);
    // Must be assigned before initComponents, because createLayout reads editor.
    this.editor = editor;

    initComponents();
    // The field starts disabled. The listener below enables it once the selection holds at least
    // one item.
    selectedFilter.setEnabled(false);
    selectedModel.addListDataListener(new ListDataListener() {
      @Override
      public void intervalAdded(ListDataEvent e) {
        update();
      }

      @Override
      public void intervalRemoved(ListDataEvent e) {
        update();
      }

      @Override
      public void contentsChanged(ListDataEvent e) {
        update();
      }

      private void update() {
        // These checks use the unfiltered size, so a filter that hides every chip does not hide
        // the panel or disable its filter. This also overrides earlier setShowSelected calls
        // whenever the selection changes.
        AbstractUIChecklist.this.selectedFilter.setEnabled(selectedModel.getUnfilteredSize() > 0);
        setShowSelected(selectedModel.getUnfilteredSize() > 0);
      }
    });
  }

  @Override
  public void removeNotify() {
    super.removeNotify();
    // removeNotify runs whenever the panel leaves a displayable hierarchy, so by default removal
    // shuts down the executor.
    if (disposeOnRemove) {
      dispose();
    }
  }

  public void setDisposeOnRemove(boolean disposeOnRemove) {
    this.disposeOnRemove = disposeOnRemove;
  }

  public void dispose() {
    executor.shutdown();
  }

  public boolean isShowSelected() {
    return showSelected;
  }

  public void setShowSelected(boolean show) {
    // The layout is rebuilt only on a real change, so repeated calls from the selection listener
    // do no work.
    if (showSelected != show) {
      showSelected = show;
      createLayout();
      revalidate();
    }
  }

  public String getSelectedTitle() {
    return selectedHeader.getText();
  }

  public void setSelectedTitle(String title) {
    selectedHeader.setText(title);
  }

  public String getChecklistTitle() {
    return sourceHeader.getText();
  }

  public void setChecklistTitle(String checklistTitle) {
    this.sourceHeader.setText(checklistTitle);
  }

  public void setNoSelectionText(String text) {
    chiplist.setEmptyText(text);
  }

  public List<ID> getSelectedIDs() {
    return selectedModel.rows().map(ChecklistItem::getID).collect(Collectors.toList());
  }

  public String getSelectedFilterHint() {
    return selectedFilter.getHint();
  }

  public void setSelectedFilterHint(String selectedFilterHint) {
    this.selectedFilter.setHint(selectedFilterHint);
  }

  public String getChecklistFilterHint() {
    return checklistFilter.getHint();
  }

  public void setChecklistFilterHint(String checklistFilterHint) {
    this.checklistFilter.setHint(checklistFilterHint);
  }

  public void setSelectedFilterVisible(boolean visible) {
    if (showSelectionFilter != visible) {
      showSelectionFilter = visible;
      createLayout();
      revalidate();
    }
  }

  public void setChecklistFilterVisible(boolean visible) {
    if (showChecklistFilter != visible) {
      showChecklistFilter = visible;
      createLayout();
      revalidate();
    }
  }

  public void addItemListener(ItemListener listener) {
    checklistModel.addItemListener(listener);
  }

  public void removeItemListener(ItemListener listener) {
    checklistModel.removeItemListener(listener);
  }

  /**
   * Waits for all {@link ChecklistItem}s to fetch their values
   *
   * @return A Future that will return a list with all selected values
   */
  public CompletableFuture<List<T>> getSelectedItems() {
    List<CompletableFuture<T>> futures = selectedModel.
        rows().
        map(ChecklistItem::getValueAsync).
        collect(Collectors.toList());

    CompletableFuture<?>[] cfs = futures.toArray(new CompletableFuture<?>[futures.size()]);
    // allOf completes only after every future does, so join never blocks here. If any value fails,
    // the returned future completes exceptionally. An empty selection gives a completed empty
    // list, and the result follows the row order.
    return CompletableFuture.allOf(cfs).
        thenApply(ignore -> futures.stream().
            map(CompletableFuture::join).
            collect(Collectors.toList()));
  }

  private void initComponents() {
    Font headingFont = new Font(Font.SANS_SERIF, Font.BOLD, 15);
    selectedHeader.setFont(headingFont);
    sourceHeader.setFont(headingFont);

    // Remove the borders of the chiplist and the checklist
    chiplist.setBorder(BorderFactory.createEmptyBorder());
    checklistList.setBorder(BorderFactory.createEmptyBorder());

    selectedModel.addListDataListener(new Revalidator());
    createLayout();
    // The consumers are called by a Swing Timer on the event dispatch thread, 400 ms after the
    // last edit.
    addFilterListener(selectedFilter, filter -> selectedModel.setFilter(filter));
    addFilterListener(checklistFilter, filter -> checklistList.setFilter(filter));
    chiplist.addChipTouchedListener(rowIndex -> selectedModel.removeRow(rowIndex));
  }

  /**
   * Rebuilds the panel from scratch. Components are added in the same order as the row
   * constraints, so both must change together. A new create button is made on each rebuild.
   */
  private void createLayout() {
    removeAll();

    boolean creatable = editor != null && editor.isCreatable() || browser != null;
    Box createButton = Box.createHorizontalBox();
    if (editor != null && editor.isCreatable()) {
      createButton.add(new JButton(new AbstractAction(editor.getCreateText(), new HiDpiIcon(getClass().getResource("/icons/small/plus.png"))) {
        @Override
        public void actionPerformed(ActionEvent evt) {
          createValue((JButton) evt.getSource());
        }
      }));
    }
    if (browser != null) {
      createButton.add(new JButton(new AbstractAction(browser.getTitle(), browser.getTinyIcon(false)) {
        @Override
        public void actionPerformed(ActionEvent evt) {
          browse((JButton) evt.getSource());
        }
      }));
    }

    if (showSelected) {
      // With both filters and a create button, the rows are "[][][35::129][][][fill, grow,
      // shrinkprio 200]10[]". That is seven rows, the chiplist is 35 to 129 px high, and a 10 px
      // gap precedes the button.
      MigLayout layout = new MigLayout("wrap 1, fill, ins 0",
          "[fill]",
          "[]" + (showSelectionFilter ? "[]" : "") +
              "[35::129]" + // height of the chiplist
              "[]" + (showChecklistFilter ? "[]" : "") +
              "[fill, grow, shrinkprio 200]" + (creatable ? "10[]" : ""));
      setLayout(layout);
      add(selectedHeader, "");
      if (showSelectionFilter) {
        add(selectedFilter, "");
      }
      add(chiplist);
      add(sourceHeader, "");
      if (showChecklistFilter) {
        add(checklistFilter, "");
      }
      add(checklistList, "");
      if (creatable) {
        add(createButton, "w pref!, alignx left");
      }
    } else {
      setLayout(new MigLayout("wrap 1, fill, ins 0",
          "[fill]",
          "[]" + (showChecklistFilter ? "[]" : "") + "[grow]" + (creatable ? "10[]" : "")));
      add(sourceHeader, "");
      if (showChecklistFilter) {
        add(checklistFilter, "growx");
      }
      add(checklistList, "grow");
      if (creatable) {
        add(createButton, "w pref!, alignx left");
      }
    }
  }

  /**
   * Attaches a listener to a JTextField which receives the text from the text field
   * whenever the text has been modified after a period of inactivity
   *
   * @param filter   The text field to attach a listener to
   * @param consumer The function to call whenever a document change has been made
   * @return The document listener that has been attached, in order to use it to remove it
   */
  private static DocumentListener addFilterListener(JTextField filter, Consumer<String> consumer) {
    FilterListener listener = new FilterListener(consumer);
    filter.getDocument().addDocumentListener(listener);
    return listener;
  }

  /**
   * A predicate used to filter {@code T} based on some condition
   */
  private BiPredicate<T, String> fn(UIChecklistDataSource<ID, T> dataSource) {
    return new BiPredicate<T, String>() {
      @Override
      public boolean test(T o, String text) {
        return dataSource.filter(o, text);
      }
    };
  }

  /**
   * Displays an editable widget in a popup
   */
  public void createValue(JComponent invoker) {
    Window w = SwingUtilities.getWindowAncestor(this);
    // editor must be non-null here; the create button is built only when it is.
    JComponent editorComponent = editor.getEditorComponent(Optional.empty());
    UIPopup popup = new UIPopup(w, true, true) {
      @Override
      protected void onConfirm() {
        // The editor's future is awaited on a worker thread, so the event dispatch thread is not
        // blocked. done() runs on the event dispatch thread, where the item is added and the list
        // scrolled. An empty Optional adds nothing, and a failed future is rethrown as
        // RuntimeException.
        editor.onOk().ifPresent(future -> new SwingWorker<T, Void>() {
          @Override
          protected T doInBackground() throws Exception {
            return future.get();
          }

          @Override
          protected void done() {
            try {
              checklistModel.addItem(get());
              checklistList.scrollToTop();
            } catch (ExecutionException | InterruptedException e) {
              throw new RuntimeException(e);
            }
          }
        }.execute());
      }

      @Override
      protected boolean isInputValid() {
        return editor.isInputValid();
      }

      @Override
      protected void onCancel() {
        editor.onCancel();
      }

      @Override
      protected void onHide() {
        // Hiding the popup cancels the editor just as the cancel action does.
        editor.onCancel();
      }
    };
    // Keep the popup open when the input is invalid
    popup.setCloseOnValidationError(false);
    popup.add(editorComponent);
    // The popup is anchored at the centre of the invoking component.
    popup.show(invoker, invoker.getWidth() / 2, invoker.getHeight() / 2);
  }

  /**
   * Shows the browser in a popup; the items chosen there become selected, and are added as rows
   * when they have none.
   */
  private void browse(JComponent invoker) {
    browser.setNoneSelected();
    UIPopup popup = new UIPopup(SwingUtilities.getWindowAncestor(this), true, true) {
      @Override
      protected void onConfirm() {
        new ArrayList<>(browser.getSelectedContent()).forEach(checklistList::select);
        checklistList.scrollToTop();
      }

      @Override
      protected void onCancel() {
      }

      @Override
      protected void onHide() {
      }
    };
    popup.add(browser.getSelectorUI());
    popup.show(invoker, invoker.getWidth() / 2, invoker.getHeight() / 2);
  }

  /**
   * Marks the items with these IDs as partly selected until the user checks or unchecks them.
   * May be called from any thread.
   */
  protected void setPartiallySelectedIDs(Collection<ID> ids) {
    checklistList.setPartiallySelected(ids);
  }

  private class Revalidator implements ListDataListener {
    @Override
    public void intervalAdded(ListDataEvent e) {
      AbstractUIChecklist.this.revalidate();
    }

    @Override
    public void intervalRemoved(ListDataEvent e) {
      AbstractUIChecklist.this.revalidate();
    }

    @Override
    public void contentsChanged(ListDataEvent e) {
      AbstractUIChecklist.this.revalidate();
    }
  }

  /**
   * {@link JTextField} With the possibility to set a text that will be displayed
   * only when the text field is empty.
   */
  private static class JTextFieldHint extends JTextField {

    private String hint;

    public JTextFieldHint(String hint) {
      this.hint = hint;
    }

    public String getHint() {
      return hint;
    }

    public void setHint(String hint) {
      this.hint = hint;
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      // The hint is painted over the normal rendering, and only while the field is empty.
      if (getText().length() > 0) {
        return;
      }
      // Text field is empty, draw the hint
      if (hint == null || hint.isBlank()) {
        return;
      }

      Graphics2D g2 = (Graphics2D) g;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);

      FontMetrics fm = g2.getFontMetrics();
      // This baseline centres the text vertically. For example, height 30, font height 16 and
      // ascent 12 give (30 - 16) / 2 + 12 = 19, drawn 5 px from the left.
      g.drawString(hint, 5, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
    }
  }

  /**
   * {@link DocumentListener} which waits for a specified delay before
   * calling the {@link #consumer} with the text of the {@link Document}
   * that has had insertions/removals/attribute changes made to it.
   *
   * If a new change is made to the {@link Document} within the specified delay
   * the timer is restarted.
   */
  private static class FilterListener implements DocumentListener, ActionListener {

    private static final Logger LOG = Logger.getLogger(FilterListener.class.getName());
    private static final Duration TYPE_DELAY = Duration.ofMillis(400);

    /**
     * This is a single-shot timer restarted on every change, so the consumer receives only the
     * latest text, once typing has paused for 400 ms.
     */
    private final Timer timer = new Timer((int) TYPE_DELAY.toMillis(), this);
    private final Consumer<String> consumer;
    private String text;

    public FilterListener(Consumer<String> consumer) {
      this.consumer = consumer;
      this.timer.setRepeats(false);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
      documentChanged(e.getDocument());
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      documentChanged(e.getDocument());
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
      documentChanged(e.getDocument());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      consumer.accept(text);
    }

    private void documentChanged(Document doc) {
      try {
        // The text is captured when the change happens, not when the timer fires.
        text = doc.getText(0, doc.getLength());
        timer.restart();
      } catch (BadLocationException ex) {
        // On failure the timer is not restarted, so this change is never delivered to the
        // consumer.
        LOG.log(Level.SEVERE, "Failed to get text from document", ex);
      }
    }
  }
}
