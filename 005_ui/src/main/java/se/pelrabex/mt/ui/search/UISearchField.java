/*
 * Builds a search text field that turns typing and context choices into calls on a search model,
 * drawing a search icon, an optional drop-down marker and one or two action icons inside its
 * border. Text edits reach a document listener that records the new search string and context
 * through testAndUpdateSearchParameters, which also tints the field while a filter is active. A
 * 500 ms timer then delays the model's search, so quick typing yields one call. A JXLayer around
 * the text field catches clicks on the border areas to open the context popup or run the actions,
 * and paints the gray help text. The model reports back through a listener that drives the busy
 * animation and handles forced resets, and closing the context popup rereads the panel's context
 * and may search at once.
 */
package se.pelrabex.mt.ui.search;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;

import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.icons.UIRunnableIcon;
import se.pelrabex.mt.ui.internal.UIIconStore;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * T is the type of the context value the context panel supplies; a new context only counts as a
 * change when equals says it differs from the stored one.
 */
public class UISearchField<T> extends JComponent {
	
	private final JTextField searchField;
	private final JPopupMenu contextMenu;
	private final SearchIcon searchIcon;
	/**
	 * Background the text field had when construction ended; it is restored whenever isFiltered is
	 * false.
	 */
	private final Color filterOffColor;
	
	private final Border defaultBorder;
	/**
	 * Debounces typing: each edit restarts it, and the search runs only once 500 ms pass without
	 * another edit.
	 */
	private final Timer searchTimer;
	
	private final Action auxAction;
	private final Action auxAction2;
	private Icon contextIcon;
	/**
	 * Replaced by every setBorder call; the mouse handler opens the context popup only while this
	 * is non-null.
	 */
	private IconBorder iconBorder;
	private UISearchModel model;
	private UIContextPanel<T> contextPanel;
	
	//search parameters:
	private T currentContext;
	/**
	 * Together with currentContext, holds the parameters of the last accepted search; an empty
	 * string with no context (or no panel) means unfiltered.
	 */
	private String currentSearch = "";
	
	/**
	 * Gray text that the layer paints after the icons; it is set to empty while the field has
	 * focus or holds text, so nothing shows then.
	 */
	private String currentHelpString = "";
	private String searchHelpString = "Search...";
	private String refineSearchHelpString = "Refine search...";
	/**
	 * When non-null and the field lacks focus, the layer paints over the typed text and shows this
	 * string in its place.
	 */
	private String outofFocusString = null;
	
	private boolean closeOnContextChange = true;
	/**
	 * Half-transparent red (alpha 128 of 255) used as background while a search string or context
	 * is active.
	 */
	private Color filterOnColor = new Color(255, 0, 0, 128);
	/**
	 * Kept here as well as in the superclass so isEnabled returns exactly what setEnabled last
	 * stored.
	 */
	private boolean enabled = true;
	private DocumentListener documentListener;
	private boolean autoSearch = true;
	private boolean selectOnFocus = true;;
	
	/**
	 * Hides an open context popup as soon as the panel reports a new context, unless
	 * closeOnContextChange was turned off.
	 */
	private final UIContextListener contextHandler = new UIContextListener() {
		@Override
		public void contextChanged() {
			if (closeOnContextChange && contextMenu.isVisible()) {
				contextMenu.setVisible(false);
			}
		}
	};
	
	/**
	 * Model callbacks; each searchStarted raises the counter in SearchIcon and each searchFinished
	 * lowers it, so overlapping searches keep the animation running until the last one ends.
	 */
	private final UISearchListener searchHandler = new UISearchListener() {
		
		@Override
		public void searchStarted() {
			searchIcon.setIsSearching(true);
		}
		
		@Override
		public void searchFinished() {
			searchIcon.setIsSearching(false);
		}
		
		@Override
		public void searchReset() {
			//this is a forced reset, so we need to reset context filter also
			// Setting the text fires the document listener, which runs its own update before
			// currentSearch is cleared on the following lines.
			searchField.setText("");
			currentHelpString = searchField.hasFocus() ? "" : searchHelpString;
			searchIcon.setIsSearching(false);
			currentSearch = "";
			// currentSearch is already empty, so with an empty filter and null context this
			// returns true only when a context was stored; only then is the panel's context
			// cleared as well.
			boolean searchWasNonEmptyButIsNowEmpty = testAndUpdateSearchParameters("", null);
			if (contextPanel != null && searchWasNonEmptyButIsNowEmpty) {
				contextPanel.clearContext();
			}
		}
	};

	/**
	 * Bound to Enter (and any key added through setContextCloseKey) in the popup's input maps.
	 */
	private final Action closeContextAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			contextMenu.setVisible(false);
		}
	};
	
	/**
	 * Passing no context panel gives a field with no drop-down marker and no clickable left area.
	 */
	public UISearchField(UISearchModel model) {
		this(null, model, null);
	}
	
	public UISearchField(UIContextPanel<T> contextPanel, UISearchModel model) {
		this(contextPanel, model, null);		
	}
	
	public UISearchField(UIContextPanel<T> contextPanel, UISearchModel model, Action aux) {
		this(contextPanel, model, aux, null);
	}
	

	/**
	 * The model must be non-null here, since the search listener is added to it straight away.
	 */
	public UISearchField(UIContextPanel<T> contextPanel, UISearchModel model, Action aux, Action aux2) {

		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		this.model = model;
		model.addSearchListener(searchHandler);
		
		contextMenu = new JPopupMenu();
		this.contextPanel = contextPanel;
		
        // Without a caller-supplied action, the right-hand icon resets the model, which in turn
        // clears the text through searchHandler.searchReset.
        if (aux != null) {
        	auxAction = aux;
        } else {
        	auxAction = new AbstractAction() {
        		public void actionPerformed(ActionEvent e) {
        			UISearchField.this.model.reset();
        		}
        	};
        	auxAction.putValue(Action.SMALL_ICON, UIIconStore.getTinyIcon("clear2.png"));
        }
		auxAction2 = aux2;
		
		// Default drop-down marker: a filled triangle with corners (1,7), (7,7) and (4,11),
		// pointing down, inside a 10 by 16 box.
		this.contextIcon = new Icon() {
			@Override
			public void paintIcon(Component cmpnt, Graphics g, int x, int y) {
				
				GeneralPath path = new GeneralPath();
				
				path.moveTo(x + 1, y + 7);
				path.lineTo(x + 7, y + 7);
				path.lineTo(x + 4, y + 7 + 4);
				path.closePath();
				
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
				g2.setColor(UIColorScheme.MAIN_COLOR_MEDIUM);
				g2.fill(path);
				g2.dispose();
			}
			
			@Override
			public int getIconWidth() {
				return 10;
			}
			
			@Override
			public int getIconHeight() {
				return 16;
			}
		};
		
		this.searchField = new JTextField();
		Icon staticSearchIcon = UIIconStore.getTinyIcon("search.png");
		// The search icon switches between the static image and the busy animation, repainting the
		// text field it is given.
		this.searchIcon = new SearchIcon(staticSearchIcon, new UIBarsLoadIcon(new Dimension(16, 16), 3), searchField);

		// The look-and-feel border is captured once, so each setBorder call wraps this original
		// instead of nesting borders.
		defaultBorder = searchField.getBorder();
		setBorder();
		
		// Stopping inside the handler makes the timer fire once per edit burst; autoSearch off
		// means edits only update state.
		this.searchTimer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				searchTimer.stop();
				if (isAutoSearch()) {
					search(currentSearch, currentContext);
				}
			}
		});

		this.currentHelpString = searchHelpString;

		JXLayer<JTextField> layer = new JXLayer<JTextField>(searchField, new AbstractLayerUI<JTextField>() {
			
			// True for clicks at or left of the left inset, which is where the search and context
			// icons are drawn; without a context panel the area is not clickable.
			private boolean isOverLeftClickableArea(MouseEvent me) {
				Insets ins = searchField.getBorder().getBorderInsets(searchField);
				int x = ins.left + searchField.getX();
				return me.getPoint().x <= x && UISearchField.this.contextPanel != null;
			}
			
			// Measures from the start of the right inset. Example: field width 200 and right inset
			// 33 (two 16 px icons plus 1) give x = 180 - 167 = 13 for a click at 180, which is
			// within 33 / 2 = 16, so the first action runs; a click at 190 gives 23 and falls to
			// the second action.
			private boolean isOverAuxAction(MouseEvent me) {
				Insets ins = searchField.getBorder().getBorderInsets(searchField);

				int width = ins.right;
				int x = me.getPoint().x - (searchField.getWidth() - width);
				if (x > 0) {
					return auxAction2 != null ? x <= width / 2 : true; //only the left half is clickable if a second action is defined
				} else {
					return false;
				}
			}
			
			private boolean isOverAux2Action(MouseEvent me) {
				if (UISearchField.this.auxAction2 == null) {
					return false;
				}
				Insets ins = searchField.getBorder().getBorderInsets(searchField);

				int width = ins.right;
				int x = me.getPoint().x - (searchField.getWidth() - width);
				return x > width / 2; //only the right half is clickable for this
			}

			// Only left-button presses are intercepted; every other event, and presses outside the
			// icon areas, reach the text field normally.
			protected void processMouseEvent(MouseEvent me, JXLayer<JTextField> jxl) {
				if (me.getButton() == MouseEvent.BUTTON1 && me.getID() == MouseEvent.MOUSE_PRESSED) {
					
					// With the popup already open, a click in this area is not consumed here and
					// goes on to the checks below.
					if (isOverLeftClickableArea(me) && !contextMenu.isVisible()) {
						if (iconBorder != null) {
							contextMenu.pack();
							contextMenu.show(searchField, searchField.getX(), searchField.getY() + searchField.getHeight() + 2);
						}
						//the click is not passed on to the text field
						me.consume();
						return;
					}
					if (isOverAuxAction(me)) {
						me.consume();
						// The action receives a null event, so actions passed in must not rely on
						// it.
						auxAction.actionPerformed(null);
						return;
					}
					if (isOverAux2Action(me)) {
						me.consume();
						auxAction2.actionPerformed(null);
						return;
					}
				}
				super.processMouseEvent(me, jxl);
			}
			
			@Override
			protected void paintLayer(Graphics2D g2, JXLayer<JTextField> l) {
				
				// Fixed left offset for the help text, independent of the actual border insets.
				final int ICON_AND_ARROW_BUTTON_WIDTH = 31;
				
				super.paintLayer(g2, l);
				
				g2.setFont(searchField.getFont());
				Object desktopHints = Toolkit.getDefaultToolkit().
						getDesktopProperty("awt.font.desktophints");
				if (desktopHints != null) {
					g2.setRenderingHints((Map<?, ?>) desktopHints);
				}
				FontMetrics metrics = g2.getFontMetrics();
				Rectangle2D bounds = metrics.getStringBounds(currentHelpString, g2);
				int x = ICON_AND_ARROW_BUTTON_WIDTH;
				// Centers the text vertically: with height 24, text height 16 and max ascent 13,
				// the baseline is 12 - 8 + 13 = 17.
				int y = (int) ((l.getHeight() / 2) - (bounds.getHeight() / 2) + metrics.getMaxAscent());
				
				if (outofFocusString != null && !searchField.isFocusOwner()) {
					g2.setColor(l.getBackground());
					Insets insets = l.getInsets();
					// Blanks the text area with the background, leaving the 20 px on the right
					// uncovered, before drawing the replacement text.
					g2.fillRect(x, insets.top + 1, l.getWidth() - x - insets.left - insets.right - 20, l.getHeight() - insets.top - insets.bottom - 2);
					g2.setColor(Color.GRAY);
					g2.drawString(outofFocusString, x, y);
				} else {
					g2.setColor(Color.GRAY);
					g2.drawString(currentHelpString, x, y);
				}
			}

			// Shows an arrow cursor over any clickable icon area and the text cursor elsewhere.
			protected void processMouseMotionEvent(MouseEvent me, JXLayer<JTextField> jxl) {
				if (me.getID() == MouseEvent.MOUSE_MOVED) {
					if (isOverLeftClickableArea(me) || isOverAuxAction(me) || isOverAux2Action(me) ) {
						searchField.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					} else {
						searchField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
					}
				}
				super.processMouseMotionEvent(me, jxl);
			}
			
		});
		
		documentListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { update(); }
			public void removeUpdate(DocumentEvent e) { update(); }
			public void changedUpdate(DocumentEvent e) { update(); }

			private void update() {
				
				// The help text is dropped once text is typed, or when the change comes from code
				// while the field lacks focus.
				boolean shouldClearHelp = !searchField.getText().isEmpty() || !searchField.hasFocus();
				if (shouldClearHelp) {
					currentHelpString = "";
					searchField.repaint();
				}
				T context = null;
				if (UISearchField.this.contextPanel != null && UISearchField.this.contextPanel.getContext() != null) {
					context = UISearchField.this.contextPanel.getContext();
				}
				// Only a real change of text or context starts a search; while filtered, a running
				// timer is restarted so the delay counts from the last keystroke.
				if (testAndUpdateSearchParameters(searchField.getText(), context)) {
					if (isFiltered() && searchTimer.isRunning()) {
						searchTimer.restart();
					} else if (isFiltered()){
						searchTimer.start();
					} else {
						// Text and context now both empty: the model is reset at once instead of
						// searching.
						model.reset();
						if (selectOnFocus) {
							searchField.selectAll();
						}
					}
				}
			}
		};
		searchField.getDocument().addDocumentListener(documentListener);

		searchField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				
				currentHelpString = "";
				if (selectOnFocus) {
					searchField.selectAll();
				}
				searchField.repaint();
			}
			
			@Override
			public void focusLost(FocusEvent e) {
				
				// Passing the stored context leaves it unchanged, so only the text is compared;
				// the result is ignored, so losing focus never starts a search, it only updates
				// the tint and help text.
				testAndUpdateSearchParameters(searchField.getText(), currentContext);
				
				if (!isFiltered()) {
					currentHelpString = searchHelpString;
				} else if (searchField.getText().isEmpty()) {
					currentHelpString = refineSearchHelpString;
				} else {
					currentHelpString = "";
				}
			}
		});
		
	    contextMenu.addPropertyChangeListener("visible", new PropertyChangeListener() {
	    	public void propertyChange(PropertyChangeEvent evt) {
	    		// Gives the popup focus when it opens so its focused-component Enter binding can
	    		// close it.
	    		if (evt.getNewValue() instanceof Boolean && (Boolean) evt.getNewValue()) {
	    			if (SwingUtilities.getWindowAncestor(contextMenu).isLightweight()) {
	    				contextMenu.requestFocusInWindow();
	    			} else {
	    				contextMenu.requestFocus();
	    			}
	    		}
	    	}
	    });
	    contextMenu.addPopupMenuListener(new PopupMenuListener() {

	    	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
	    		contextMenuWillBecomeVisible();
	    	}
	    	
	    	// On close, the panel's current context is compared with the stored one; a change
	    	// either searches immediately, skipping the timer, or resets the model when nothing
	    	// filters any more.
	    	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	    		if (contextPanel != null) {
	    			T context = contextPanel.getContext();
	    			if (testAndUpdateSearchParameters(currentSearch, context)) {
	    				if (isFiltered()) {
	    					//search when the popup is closed:
	    					if (currentHelpString.equals(searchHelpString)) {
	    						currentHelpString = refineSearchHelpString;	
	    					}
	    					if (isAutoSearch()) {
	    						search(currentSearch, context);
	    					}
	    				} else {
	    					model.reset();
	    					currentHelpString = searchHelpString;
	    				}
	    			}
	    			// Called only when a context panel is present, while
	    			// contextMenuWillBecomeVisible is called for every opening.
	    			contextMenuWillBecomeInvisible();
	    		}
	    	}

	    	//do nothing in cancel event
	    	public void popupMenuCanceled(PopupMenuEvent e) {}
	    });
	    
	    // Enter is bound in both maps so it closes the popup whether the popup itself or a
	    // component inside the panel has focus.
	    contextMenu.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "closeContextMenu");
	    contextMenu.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "closeContextMenu");
	    contextMenu.getActionMap().put("closeContextMenu", closeContextAction);
	    
	    if (this.contextPanel != null) {
	    	contextPanel.addContextListener(contextHandler);
	    	contextMenu.add(contextPanel);
	    }
	    
		// Captured after the border is installed, so it is the field's own default background.
		this.filterOffColor = searchField.getBackground();
		this.add(layer);
	}
	
	protected void contextMenuWillBecomeVisible() {
		// subclasses may override this
	}
	
	protected void contextMenuWillBecomeInvisible() {
		// subclasses may override this
	}
	
	/**
	 * Mouse listeners go to the inner text field, which is where the clicks actually land.
	 */
	public synchronized void addInnerMouseListener(MouseListener l) {
		searchField.addMouseListener(l);
	}
	
	public synchronized void removeInnerMouseListener(MouseListener l) {
		searchField.removeMouseListener(l);		
	}
	
	/**
	 * Key listeners added to this component are moved to the inner field, so they see the user's
	 * typing.
	 */
	@Override
	public synchronized void addKeyListener(KeyListener l) {
		searchField.addKeyListener(l);
	}
	
	@Override
	public synchronized void removeKeyListener(KeyListener l) {
		searchField.removeKeyListener(l);
	}
	
	public void addDocumentListener(DocumentListener dl) {
		searchField.getDocument().addDocumentListener(dl);
	}
	
	public void removeDocumentListener(DocumentListener dl) {
		searchField.getDocument().removeDocumentListener(dl);
	}
	
	public void setAutoSearch(boolean autoSearch) {
		this.autoSearch = autoSearch;
	}
	
	public boolean isAutoSearch() {
		return autoSearch;
	}
	
	public void setSelectOnFocus(boolean selectOnFocus) {
		this.selectOnFocus = selectOnFocus;
	}
	
	public boolean isSelectOnFocus() {
		return selectOnFocus;
	}
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// The state is passed down to the text field and popup so the whole control greys out
		// together.
		super.setEnabled(enabled);
		searchField.setEnabled(enabled);
		contextMenu.setEnabled(enabled);
	}
	
	@Override
	public void setForeground(Color fg) {
		searchField.setForeground(fg);
	}
	
	@Override
	public Font getFont() {
		return searchField.getFont();
	}
	
	@Override
	public void setFont(Font font) {
		searchField.setFont(font);
	}
	
	@Override
	public Color getForeground() {
		return searchField.getForeground();
	}
	
	public String getText() {
		return searchField.getText();
	}
	
	public void setText(String text) {
		searchField.setText(text);
	}
	
	/**
	 * The field's own listener is detached for the change, so the stored search parameters keep
	 * their old values and the next edit is compared against them; listeners added through
	 * addDocumentListener still fire.
	 */
	public void setTextWithoutTriggerSearch(String text) {
		searchField.getDocument().removeDocumentListener(documentListener);
		searchField.setText(text);
		searchField.getDocument().addDocumentListener(documentListener);
	}
	
	public int getDot() {
		return searchField.getCaret().getDot();
	}
	
	public int getMark() {
		return searchField.getCaret().getMark();
	}
	
	public void setCaretPosition(int pos) {
		searchField.setCaretPosition(pos);
	}
	
	@Override
	public boolean requestFocusInWindow() {
		return searchField.requestFocusInWindow();
	}
	
	public void selectAll() {
		searchField.selectAll();
	}
	
	public void setOutOfFocusText(String txt) {
		this.outofFocusString = txt;
	}
	
	/**
	 * Adds a further closing key; Enter stays bound.
	 */
	public void setContextCloseKey(KeyStroke stroke) {
		contextMenu.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, "closeContextMenu");
	    contextMenu.getInputMap(JComponent.WHEN_FOCUSED).put(stroke, "closeContextMenu");
	}
	
	public void setCloseContextPanelOnContextChange(boolean close) {
		this.closeOnContextChange = close;
	}
	
	public boolean getCloseContextPanelOnContextChange() {
		return closeOnContextChange;
	}
	
	public void setFilterColor(Color c) {
		this.filterOnColor = c;
	}
	
	/**
	 * Moves searchHandler from the old model to the new one so callbacks come only from the
	 * current model; the same model twice is a no-op.
	 */
	public void setModel(UISearchModel model) {
		
		if (this.model == model) return;
		
		if (this.model != null) {
			this.model.removeSearchListener(searchHandler);
		}
		this.model = model;
		if (this.model != null) {
			this.model.addSearchListener(searchHandler);
		}
	}
	
	public UISearchModel getModel() {
		return model;
	}
	
	/**
	 * Rebuilds the border, since IconBorder computes its insets from the icon sizes in its
	 * constructor.
	 */
	public void setContextIcon(Icon contextIcon) {
		this.contextIcon = contextIcon;
		setBorder();
	}
	
	public void setRunnableIcon(UIRunnableIcon icon) {
		searchIcon.setRunnableIcon(icon);
		setBorder();
	}
	
	public void setSearchIcon(Icon searchIcon) {
		this.searchIcon.setStaticIcon(searchIcon);
		setBorder();
	}
	
	/**
	 * The visible help text is swapped only if it was showing the old search help, e.g. while
	 * "Refine search..." is shown it stays.
	 */
	public void setSearchHelp(String searchHelp) {
		boolean set = currentHelpString.equals(searchHelpString);
		this.searchHelpString = searchHelp;
		if (set) {
			currentHelpString = searchHelpString;
		}
	}
	
	public void setRefinedSearchHelp(String refinedSearchHelp) {
		boolean set = currentHelpString.equals(refineSearchHelpString);
		this.refineSearchHelpString = refinedSearchHelp;
		if (set) {
			currentHelpString = refineSearchHelpString;
		}
	}
	
	/**
	 * Detaches the listener and popup content of the previous panel first, then rebuilds the
	 * border so the marker appears or disappears, and retints the field.
	 */
	public void setContextPanel(UIContextPanel<T> contextPanel) {
    	if (this.contextPanel != null) {
    		this.contextPanel.removeContextListener(contextHandler);
    		contextMenu.remove(this.contextPanel);
    	}
		this.contextPanel = contextPanel;
		if (this.contextPanel != null) {
			contextPanel.addContextListener(contextHandler);
			contextMenu.add(contextPanel);
		}
		setBorder();
		if (isFiltered()) {
			searchField.setBackground(filterOnColor);
		} else {
			searchField.setBackground(filterOffColor);
		}
	}
	
	/**
	 * A context counts only while a panel is present, so removing the panel can end filtering even
	 * with a context stored.
	 */
	private boolean isFiltered() {
		
		//filtered if a context (with a context panel) or a search string is set
		if (currentContext != null && contextPanel != null || !currentSearch.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Stores the new filter and context and returns true when a search is due. A context change
	 * means null to non-null, the reverse, or an unequal value. Text equal to either help string
	 * is treated as empty and clears currentSearch without asking for a search. Example: stored
	 * "ab" with no context, called with "abc" and null, gives currentSearch "abc" and true.
	 */
	private boolean testAndUpdateSearchParameters(String filter, T context) {
		boolean shouldSearch = false;
		if (currentContext == null && context != null || context == null && currentContext != null) {
			currentContext = context;
			shouldSearch = true;
		} else if (context != null && !context.equals(currentContext)) {
			currentContext = context;
			shouldSearch = true;
		}
		if (!filter.equals(currentSearch)) {
			if (filter.equals(refineSearchHelpString) || filter.equals(searchHelpString)) {
				// the help text is not a search string, reset it.
				currentSearch = "";
			} else {
				currentSearch = filter;
				shouldSearch = true;
			}
		}
		if (isFiltered()) {
			searchField.setBackground(filterOnColor);
		} else {
			searchField.setBackground(filterOffColor);
		}
		searchField.repaint();
		return shouldSearch;
	}
	
	/**
	 * Guards the model call so an unfiltered state never reaches model.search.
	 */
	private void search(String filter, T context) {
		if (isFiltered()) {
			model.search(filter, context);
		}
	}

	/**
	 * The context marker is drawn only when a panel exists, and the icons sit inside the
	 * look-and-feel border when there is one.
	 */
	private void setBorder() {
		Icon ctxIcon = (this.contextPanel == null) ? null : this.contextIcon;
		if (defaultBorder != null) {
				Border compound = BorderFactory.createCompoundBorder(defaultBorder, 
						iconBorder = new IconBorder(searchIcon, ctxIcon, auxAction, auxAction2));
				searchField.setBorder(compound);
		} else {
			searchField.setBorder(iconBorder = new IconBorder(searchIcon, ctxIcon, auxAction, auxAction2));
		}
	}
	
	public JTextField getSearchField() {
		return searchField;
	}
	
	/**
	 * Paints the icons in the space its insets reserve. Example: search icon 16, context 10, one
	 * 16 px action gives left inset 16 + 10 + 1 = 27 and right inset 16 + 1 = 17.
	 */
	private static class IconBorder implements Border {
		
		private Icon searchIcon;
		private Icon contextIcon;
		private Action auxAction;
		private Action auxAction2;
		private Insets insets;
		
		public IconBorder(Icon searchIcon, Icon contextIcon, Action auxAction, Action auxAction2) {
			this.searchIcon = searchIcon;
			this.contextIcon = contextIcon;
			this.auxAction = auxAction;
			this.auxAction2 = auxAction2;
			int sw = searchIcon.getIconWidth();
			int cw = contextIcon == null ? 0 : contextIcon.getIconWidth();
			// An action's width comes from its SMALL_ICON value, so a non-null action must carry
			// an icon.
			int rw = auxAction == null ? 0 : getAuxIcon().getIconWidth();
			int rw2 = auxAction2 == null ? 0 : getAux2Icon().getIconWidth();
			insets = new Insets(1, sw + cw + 1, 1, rw + rw2 + 1);
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y,
				int w, int h) {
			
			Graphics2D g2 = (Graphics2D) g.create();
			searchIcon.paintIcon(c, g2, x + 1, y + 1);
			if (contextIcon != null) {
				contextIcon.paintIcon(c, g2, x + searchIcon.getIconWidth() + 1, y + 1);
			}
			if (auxAction != null) {
				// Action icons are right-aligned; with a second action, the first is shifted left
				// by the second icon's width so they sit side by side.
				x = (x + w - getAuxIcon().getIconWidth());
				if (auxAction2 != null) {
					x-= getAux2Icon().getIconWidth();
				}
				getAuxIcon().paintIcon(c, g2, x, y + 2);
				if (auxAction2 != null) {
					getAux2Icon().paintIcon(c, g2, x + getAuxIcon().getIconWidth(), y + 2);
				}
			}
			g2.dispose();
		}

		@Override
		public Insets getBorderInsets(Component cmpnt) {
			return insets;
		}

		@Override
		public boolean isBorderOpaque() {
			return true;
		}
		
		private Icon getAuxIcon() {
			return (auxAction == null) ? null : (Icon) auxAction.getValue(Action.SMALL_ICON);
		}
		
		private Icon getAux2Icon() {
			return (auxAction2 == null) ? null : (Icon) auxAction2.getValue(Action.SMALL_ICON);
		}
	}
	
	/**
	 * Shows the busy animation while startCalls is positive and the static icon otherwise; its
	 * size is the larger of both icons in each direction, so the border insets fit either.
	 */
	private static class SearchIcon implements Icon {
		private Icon searchDoneIcon;
		private UIRunnableIcon searchInProgressIcon;
		private JComponent component;
		private int startCalls = 0;
		private int w, h;
		
		public SearchIcon(Icon searchDoneIcon, UIRunnableIcon searchInProgressIcon, JComponent component) {
			super();
			this.searchDoneIcon = searchDoneIcon;
			this.searchInProgressIcon = searchInProgressIcon;
			this.component = component;
			this.w = Math.max(searchDoneIcon.getIconWidth(), searchInProgressIcon.getIconWidth());
			this.h = Math.max(searchDoneIcon.getIconHeight(), searchInProgressIcon.getIconHeight());
		}
		
		/**
		 * Counts nested starts; the animation stops and the field repaints when the count returns
		 * to zero, and a finish without a start is clamped back to zero.
		 */
		public void setIsSearching(boolean started) {
			if (started) {
				startCalls++;
				if (!searchInProgressIcon.isRunning()) {
					searchInProgressIcon.start(component);
				}
			} else {
				startCalls--;
				if (startCalls == 0) {
					searchInProgressIcon.stop();
					component.repaint();
				}
				if (startCalls < 0) {
					startCalls = 0;
				}
			}
		}
		
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (startCalls > 0) {
				searchInProgressIcon.paintIcon(c, g, x, y);
			} else {
				searchDoneIcon.paintIcon(c, g, x, y);	
			}
		}
		
		public int getIconHeight() {
			return h;
		}
		public int getIconWidth() {
			return w;
		}

		public void setStaticIcon(Icon icon) {
			this.searchDoneIcon = icon;
			component.repaint();
		}
		
		/**
		 * The running state carries over, so a swap during a search keeps an animation going on
		 * the new icon.
		 */
		public void setRunnableIcon(UIRunnableIcon icon) {
			boolean wasRunning = searchInProgressIcon.isRunning();
			searchInProgressIcon.stop();
			this.searchInProgressIcon =  icon;
			if (wasRunning) {
				searchInProgressIcon.start(component);
			}
		}
	}
}
