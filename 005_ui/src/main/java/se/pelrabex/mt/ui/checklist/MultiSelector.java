/*
 * Wraps an EntitySelector table in a panel with a title label above and a filter field below, and
 * offers it as a ContentSelector whose content is the list of checked items. Loading starts as
 * soon as either constructor runs, through initComponents. Each edit of the filter field reruns
 * the selector's background filter. Each change event from the selector is sent again to this
 * panel's listeners, with the panel as the source.
 */
package se.pelrabex.mt.ui.checklist;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.mt.ui.search.UITableFilterField;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class MultiSelector<ID,T> extends JPanel implements ContentSelector<List<T>> {

	private final String title;
	private final Icon icon;
	private final JScrollPane scrollPane;
	private final JTextField filterTextField;
	/**
	 * Owns the rows and the selected list; this panel forwards calls to it.
	 */
	private EntitySelector<ID,T> selector;
	/**
	 * Set only by the first constructor; the second constructor leaves it null.
	 */
	private UIChecklistDataSource<ID, T> dataSource;


	public MultiSelector(UIChecklistDataSource<ID, T> dataSource, UIChecklistItemViewer<T> viewer, String title, Icon icon) {
		this.dataSource = dataSource;
		this.selector = new EntitySelector<>(dataSource,viewer);
		scrollPane = new JScrollPane();
		filterTextField = new UITableFilterField();
		this.title = title;
		this.icon = icon;
		initComponents();
	}

	/**
	 * Takes a selector built elsewhere, which initComponents loads just as it does for the first
	 * constructor.
	 */
	public MultiSelector(EntitySelector selector, String title, Icon icon) {
		this.selector = selector;
		scrollPane = new JScrollPane();
		filterTextField = new UITableFilterField();
		this.title = title;
		this.icon = icon;
		initComponents();
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	public JPanel getSelectorUI() {
		return this;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The inverted flag is not read; both icon sizes return the one icon given to the constructor.
	 */
	public Icon getTinyIcon(boolean inverted) {
		return icon;
	}

	public Icon getMediumIcon(boolean inverted) {
		return icon;
	}

	public void setAllSelected() {
	}

	public boolean isContentSelected() {
		return true;
	}

	public String getSelectedContentRepresentation() {
		return "";
	}

	/**
	 * Clearing the field fires the document listener, which filters with a blank string and so
	 * reloads every item in the background. The selected list is emptied at once, so the reloaded
	 * rows draw unchecked.
	 */
	public void setNoneSelected() {
		filterTextField.setText("");
		selector.clearSelected();
	}

	@Override
	public List<T> getSelectedContent() {
		// This is the selector's live list, so later checks show up in it.
		return selector.getSelectedEntities();
	}

	/**
	 * Ignored until the selector's first load has finished.
	 */
	public void setPreSelected(List<T> preSelected) {
		selector.preSelectEntities(preSelected);
	}

	public void removeSelected(List<T> selected) {
		selector.removeEntities(selected);
	}

	public void load() {
		selector.load();
	}

	public void load(List<T> selectedEntities) {
		ExecutorService exec = Executors.newSingleThreadExecutor();

		exec.execute(() -> {
			List<ID> selectedEntityIds = new ArrayList<>();
			for (T entity : selectedEntities) {
				selectedEntityIds.add(dataSource.getIDFromItem(entity));
			}
		});
		exec.shutdown();
	}


	protected void fireChange() {
		ChangeEvent evt = new ChangeEvent(this);
		for (ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
			cl.stateChanged(evt);
		}
	}

	private void initComponents() {
		scrollPane.setViewportView(selector);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Starts the background load here, so both constructors begin loading straight away.
		selector.load();
		selector.addChangeListener(e -> {
			fireChange();
		});
		filterTextField.getDocument().addDocumentListener(new UIDocumentAdapter() {
			@Override
			protected void onChange(DocumentEvent e) {
				// Each change the adapter reports starts its own FilterWorker, and whichever
				// worker finishes last sets the rows.
				selector.filter(filterTextField.getText());
			}
		});
		// Insets run top, left, bottom, right, so only a 10px bottom margin is set. The title
		// docks north, the scroll pane takes the next cell, and the filter field goes on the row
		// below, stretched to the full width.
		MigLayout layout = new MigLayout("insets 0 0 10px 0");
		JLabel title = new JLabel(getTitle());
		setLayout(layout);
		add(title, "north, gapbottom 30");
		add(scrollPane, "wrap");
		add(filterTextField, "growx");
	}


}
