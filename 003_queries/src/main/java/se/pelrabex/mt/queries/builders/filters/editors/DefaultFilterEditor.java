/*
 * A button that shows a filter's caption and, when clicked, opens either a popup dialog or a popup
 * menu. The static factories pick one of four click actions: a popup built directly, a popup built
 * from data loaded by a SwingWorker, a menu of actions, or a menu built from loaded data. showUI
 * places an undecorated dialog under the button, and EditorPopup.isHideable decides how it closes
 * and which callbacks run. The active flag picks the border and is announced as an "active"
 * property change.
 */
package se.pelrabex.mt.queries.builders.filters.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.colors.Colors;
import se.pelrabex.mt.ui.UIBubbleBorder;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class DefaultFilterEditor extends JButton {

	/**
	 * A hideable popup gets a modeless dialog that closes on Escape or focus loss and then
	 * receives onHide. A non-hideable popup gets a modal dialog with confirm and cancel buttons
	 * and receives onConfirm or onCancel. getPopupComponent is handed a disposer that closes the
	 * dialog.
	 */
	public static interface EditorPopup {

		JComponent getPopupComponent(Optional<Runnable> disposer);

		default void onHide() {}

		default void onCancel() {}

		default void onConfirm() {}

		default boolean isHideable() {
			return true;
		}

	}

	public static DefaultFilterEditor fromEditorSupplier(Supplier<EditorPopup> editorSupplier) {
		return new DefaultFilterEditor(editorSupplier);
	}

	/**
	 * loader runs off the event thread. editorSupplier receives its result on the event thread,
	 * where the popup is shown.
	 */
	public static <T> DefaultFilterEditor fromEditorSupplier(Class<T> loadType, Supplier<T> loader, Function<T, EditorPopup> editorSupplier) {
		return new DefaultFilterEditor(loadType, loader, editorSupplier);
	}

	public static DefaultFilterEditor fromActionSupplier(Supplier<List<Action>> actionSupplier) {
		return new DefaultFilterEditor(actionSupplier, false);
	}

	public static <T> DefaultFilterEditor fromActionSupplier(Class<T> loadType, Supplier<T> loader, Function<T, List<Action>> actionSupplier) {
		return new DefaultFilterEditor(loadType, loader, actionSupplier, false);
	}

	/**
	 * Selects the border in createBorder and is read by RemovableFilterEditor when it draws its
	 * joined frame.
	 */
	private boolean active;

	/**
	 * showUI resets this on each call. Only a cancelled non-hideable popup sets it, through Escape
	 * or the cancel button.
	 */
	private boolean cancelled = false;

	private DefaultFilterEditor(Supplier<EditorPopup> editorSupplier) {
		this();

		// The empty action name leaves the button text blank until the owner calls setText.
		setAction(new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				showUI(editorSupplier.get());
			}
		});
	}

	private <T> DefaultFilterEditor(Class<T> loadType, Supplier<T> loader, Function<T, EditorPopup> editorSupplier) {
		this();

		setAction(new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A new worker runs on every click, so the data is loaded again each time.
				new SwingWorker<T, Void>() {

					@Override
					protected T doInBackground() throws Exception {
						return loader.get();
					}

					@Override
					protected void done() {
						try {
							final var popup = editorSupplier.apply(this.get());
							showUI(popup);
						} catch (InterruptedException | ExecutionException ex) {
							// ExecutionException wraps whatever loader threw. It is rethrown
							// unchecked on the event thread and no popup appears.
							throw new RuntimeException(ex);
						}
					}
				}.execute();
			}
		});
	}

	/**
	 * The unused boolean sets this constructor apart from the EditorPopup one, since both take a
	 * Supplier and would have the same erased signature.
	 */
	private DefaultFilterEditor(Supplier<List<Action>> actionSupplier, boolean dummy) {
		this();

		setAction(new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				final var menu = new JPopupMenu();
				actionSupplier.get().stream().forEach(a -> {
					JMenuItem item;
					if (a.getValue("SwingSelectedKey") != null) { // actions with a selected state become check box items
						item = new JCheckBoxMenuItem(a);
					} else {
						item = new JMenuItem(a);
					}
					item.setFont(QueryBuilderImpl.CONTROL_FONT);
					menu.add(item);
				});
				// Opens the menu just below the button's left edge.
				menu.show(DefaultFilterEditor.this, 0, getHeight());
			}
		});
	}

	/**
	 * The boolean exists only to separate this signature from the loader-based EditorPopup
	 * constructor after erasure.
	 */
	private <T> DefaultFilterEditor(Class<T> loadType, Supplier<T> loader, Function<T, List<Action>> actionSupplier, boolean dummy) {
		this();

		setAction(new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new SwingWorker<T, Void>() {

					@Override
					protected T doInBackground() throws Exception {
						return loader.get();
					}

					@Override
					protected void done() {
						try {
							final var menu = new JPopupMenu();
							actionSupplier.apply(this.get()).stream().forEach(a -> {
								if (a.getValue("SwingSelectedKey") != null) { // actions with a selected state become check box items
									final var item = new JCheckBoxMenuItem(a);
									item.setFont(QueryBuilderImpl.CONTROL_FONT);
									menu.add(item);
								} else {
									final var item = new JMenuItem(a);
									item.setFont(QueryBuilderImpl.CONTROL_FONT);
									menu.add(item);
								}
							});
							menu.show(DefaultFilterEditor.this, 0, getHeight());
						} catch (InterruptedException | ExecutionException ex) {
							throw new RuntimeException(ex);
						}
					}
				}.execute();
			}
		});
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void showUI(EditorPopup popup) {
		cancelled = false;
		final var parent = SwingUtilities.getWindowAncestor(this);
		// A non-hideable popup is application-modal, so setVisible(true) at the end blocks until
		// the dialog is disposed and isCancelled can be read right after. A hideable popup is
		// modeless and returns at once.
		final var menu = new JDialog(parent, popup.isHideable() ? Dialog.ModalityType.MODELESS : Dialog.ModalityType.APPLICATION_MODAL) {
			@Override
			public void dispose() {
				SwingUtilities.invokeLater(() -> setVisible(false));
				super.dispose();
			}
		};

		menu.getRootPane().setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_WINDOW_BORDER, 1));
		menu.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Keeps this dialog from being blocked by other application-modal dialogs.
		menu.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		menu.setUndecorated(true);
		menu.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		// Escape runs the "cancel" action whenever focus is anywhere in the dialog.
		menu.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		menu.getRootPane().getActionMap().put("cancel", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (menu.isVisible()) {
					// Only a non-hideable popup is told of the cancel and marked cancelled. A
					// hideable one is just closed.
					if (!popup.isHideable()) {
						popup.onCancel();
						cancelled = true;
					}
					menu.dispose();
				}
			}
		});
		menu.addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowLostFocus(WindowEvent e) {
				final var gained = e.getOppositeWindow();
				// Focus that moves to a window owned by this dialog, such as a nested popup, keeps
				// it open.
				if (gained != null && gained.getOwner() == menu) {
					return;
				}
				if (popup.isHideable()) {
					if (menu.isVisible()) {
						menu.dispose();
					}
				}
			}

			@Override
			public void windowGainedFocus(WindowEvent e) {
			}
		});
		menu.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Non-hideable popups learn of their close through onConfirm or onCancel instead.
				if (popup.isHideable()) {
					popup.onHide();
				}
			}
		});

		// The component can call the disposer to close the dialog itself.
		final var popupComponent = popup.getPopupComponent(Optional.of(menu::dispose));

		if (!popup.isHideable()) {
			menu.add(decorateComponent(popupComponent, menu, popup));
		} else {
			menu.add(popupComponent);
		}

		// limit the dialog width to the component's maximum width
		if (popupComponent.isMaximumSizeSet()) {
			// With a preferred size of 400x300 and a maximum width of 250, the dialog becomes
			// 250x316. With a maximum of 500 the width stays 400 and the height stays 300.
			Dimension pref = menu.getPreferredSize();
			int compPrefW = popupComponent.getMaximumSize().width;
			final int prefW = Math.min(pref.width, compPrefW);
			menu.setPreferredSize(new Dimension(prefW, pref.height + (compPrefW == prefW ? 16 : 0)));
		}

		// Packing comes after the size override so the adjusted preferred size is used.
		menu.pack();

		// The dialog starts at the button's lower-left corner in screen coordinates.
		var screenPoint = new Point(getLocationOnScreen().x, getLocationOnScreen().y + getHeight());
		screenPoint = adjustPopupToScreen(screenPoint, menu);
		menu.setLocation(screenPoint.x, screenPoint.y);
		menu.setVisible(true);
	}

	/**
	 * Shifts the point left or up only as far as needed to keep the dialog inside the screen minus
	 * its insets. On a screen at x 0, 1920 wide with no insets, a 300-wide dialog at x 1800 would
	 * end at 2100, so it moves by -180 to x 1620. Nothing moves it right or down.
	 */
	public static Point adjustPopupToScreen(Point point, JDialog menu) {

		int lx = point.x, ly = point.y;

		Rectangle currentScreenBounds = menu.getGraphicsConfiguration().getBounds();
		Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(menu.getGraphicsConfiguration());

		// adjust horizontal
		if ((currentScreenBounds.x + currentScreenBounds.width - ins.right) < (lx + menu.getWidth())) {
			int overflow = (currentScreenBounds.x + currentScreenBounds.width) - ins.right - (lx + menu.getWidth());
			lx = lx + overflow;
		}

		// adjust vertical
		if (ly + menu.getHeight() > (currentScreenBounds.y + currentScreenBounds.height - ins.bottom)) {
			int overflow = (currentScreenBounds.y + currentScreenBounds.height) - ins.bottom - (ly + menu.getHeight());
			ly = ly + overflow;
		}

		return new Point(lx, ly);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		// Repeated calls with the same value do nothing.
		if (this.active != active) {
			this.active = active;
			setBorder(createBorder());
			// The border is set before the event fires, so a listener such as
			// RemovableFilterEditor can replace it.
			firePropertyChange("active", !active, active);
		}
	}

	@Override
	public void setText(String text) {
		// A 42-character caption shows its first 30 characters plus "...", and the full text
		// becomes the tooltip. Short captions clear the tooltip.
		if (text.length() > 30) {
			super.setText(text.substring(0, 30) + "...");
			setToolTipText(text);
		} else {
			super.setText(text);
			setToolTipText(null);
		}
	}

	@Override
	public Dimension getPreferredSize() {
		return super.getPreferredSize();
	}

	public void setExtraIcon(Icon icon) {
		// Sets the small icon on the button's action, so the button shows it beside the caption.
		getAction().putValue("SmallIcon", icon);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
	}

	/**
	 * Active means a 2-pixel orange line, inactive a 1-pixel gray one, each with 2/4 pixels of
	 * padding inside. The innermost layer reserves the drop-down icon's width plus 5 pixels on the
	 * right and paints the icon there, 3 pixels from the top.
	 */
	Border createBorder() {
		final var w = active ? 2 : 1;
		final var color = active ? UIColorScheme.PELRABEX_ORANGE_MEDIUM : UIColorScheme.PELRABEX_GRAY_MEDIUM;
		final Icon dropDownIcon = new HiDpiIcon(URLS.createURL("icon:t16/color1=505050/navigate_down.png"));
		final var outerBorder = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(w, w, w, w, color), BorderFactory.createEmptyBorder(2, 4, 2, 4));
		return BorderFactory.createCompoundBorder(outerBorder, new Border() {

			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				dropDownIcon.paintIcon(c, g, x + width - dropDownIcon.getIconWidth(), y + 3);
			}

			@Override
			public Insets getBorderInsets(Component c) {
				return new Insets(0, 0, 0, dropDownIcon.getIconWidth() + 5);
			}

			@Override
			public boolean isBorderOpaque() {
				return true;
			}
		});
	}

	/**
	 * Every other constructor calls this first, so font and border are set before the action is
	 * attached.
	 */
	private DefaultFilterEditor() {
		setFont(QueryBuilderImpl.CONTROL_FONT);
		setBorder(createBorder());
	}

	/**
	 * Wraps the popup component with a trailing toolbar of confirm and cancel actions. Both
	 * actions call the popup's callback before disposing the dialog.
	 */
	private JComponent decorateComponent(JComponent component, JDialog menu, EditorPopup popup) {
		final var panel = new JPanel(new BorderLayout());
		panel.add(component, BorderLayout.CENTER);

		final var color = Colors.toHexString(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
		final var icon = new HiDpiIcon(URLS.createURL("icon:t24/color1=" + color + "&color2=" + color + "/check.png"));
		final var confirmLabel = new JLabel("", icon, SwingConstants.LEADING);
		confirmLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		confirmLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		confirmLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		confirmLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				popup.onConfirm();
				menu.dispose();
			}
		});

		final var confirmAction = new AbstractAction("", UIBubbleBorder.getConfirmIcon()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				popup.onConfirm();
				menu.dispose();
			}
		};

		final var cancelAction = new AbstractAction("", UIBubbleBorder.getCancelIcon()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				popup.onCancel();
				// Set before dispose so the flag is in place when the modal setVisible call in
				// showUI returns.
				cancelled = true;
				menu.dispose();
			}
		};

		final var bottom = new JPanel(new FlowLayout(FlowLayout.TRAILING));

		final var tb = new UIToolBar(SwingConstants.HORIZONTAL);
		tb.addLeft(confirmAction);
		tb.addLeft(cancelAction);

		bottom.add(tb);

		panel.add(bottom, BorderLayout.SOUTH);
		return panel;
	}

}
