/*
 * Adapts a general HTML editor for this application. The constructor hides unwanted menu and
 * toolbar entries and adds buttons that remove hyperlinks, formatting or the whole document. It
 * then restyles the remaining buttons and combo boxes from a static table of icons and localized
 * labels, keyed by lower-cased action command or action name. Mouse and caret listeners keep the
 * cursor, the hyperlink dialog and the remove-hyperlink controls in step with whether an anchor
 * lies under the mouse or inside the selection. Copy and paste exchange HTML through a custom
 * clipboard flavor, and an optional Translation helper watches document edits and updates
 * per-language "translated" flags. Most methods work on the superclass's editor pane through
 * myHtml, so they need the constructor's lookup of that pane to have succeeded.
 */
package se.pelrabex.mt.ui.htmleditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.colors.UIColorChooser;
import se.pelrabex.mt.ui.internal.UIBabel;

import obnotia.administration.editors.CustomImageView;
import obnotia.administration.editors.EditorHTMLDocument;
import obnotia.administration.editors.HTMLEditor;
import obnotia.administration.editors.ObnotiaUtilities;

public class UIHtmlEditor extends HTMLEditor implements ContainerListener {

	/**
	 * Matches an opening anchor tag with any attributes, such as "<a href='x'>", or a closing
	 * "</a>". It is case-sensitive. caretUpdate uses it to detect links inside a selection, and
	 * RemoveHyperlinkAction uses it to strip them.
	 */
	private static final Pattern HYPERLINK_PATTERN = Pattern.compile("</?a\\s*[^>]*>");

	/**
	 * Static, so every editor instance shares it. initMap runs in each constructor, and put
	 * replaces entries with the same key, so the map holds the entries built by the most recent
	 * constructor. updateComponent looks entries up by lower-cased action command or action name.
	 */
	private static final Map<String, ToolBarItem> TOOLBAR_MAP = new HashMap<>();

	private final MTStore store;

	private final DrawableIconFactory iconFactory;

	/**
	 * Enabled only while the selection's HTML contains an anchor tag; setRemoveComponentsEnabled
	 * switches it.
	 */
	private final JButton buttonDeleteHyperlink;

	private final JButton buttonRemoveFormating;

	private final JButton buttonRemoveDocument;

	private JEditorPane myHtml; // editor pane of the superclass, obtained by reflection

	/**
	 * Both the toolbar button and removeMenuItem run this one action. A field initializer runs
	 * before the constructor body, so the action already exists when the constructor sets its
	 * name, tooltip and icon.
	 */
	private final Action removeAction = new RemoveHyperlinkAction();

	private final JMenuItem removeMenuItem;

	/**
	 * Created on first use by mouseClicked or showHyperlinkPropertiesDialog and reused afterwards.
	 * clearSelection is called before each showing, so an earlier choice does not carry over.
	 */
	private HyperLinkProperties hyperlinkPropertiesDialog;

	/**
	 * Created lazily by showInsertTableDialog and reused for later tables.
	 */
	private InsertTableDialog insertTableDialog;

	/**
	 * Stays null until setTranslationHandler is called. Without it, no translation button or
	 * document listener exists.
	 */
	private Translation translation;

	/**
	 * A comma-separated list of superclass toolbar item names that setRemovedToolbarItems hides.
	 * It is a StringBuilder so that the constructor can append the font list and size combo names
	 * when font options are not allowed.
	 */
	private final StringBuilder removedToolbarItems = new StringBuilder(
			"newFileButton, openFileButton, saveFileButton, printFileButton, styleClasses, " +
					"zoomoutTextButton, zoominTextButton, pdfExportButton, " +
					"imageMapRectButton, imageMapCircleButton, imageMapPolyButton, " +
					"tablePropertiesButton, showParagraphsButton, insertSymbolButton, tableCellPropertiesButton, " +
					"increaseIndentButton, decreaseIndentButton, " +
					"fontBackgroundButton, " +
					"fontSizeButton, " +
					"copyFormattingButton" +
					", tableBtn" +
					", styleClasses" +
					", fontStrikethroughButton" +
					", printPreviewButton" +
					", replaceTextButton" +
					", findTextButton" +
					", increaseFontSizeButton" +
					", decreaseFontSizeButton"
	);

	/**
	 * The order matters. initMap must fill TOOLBAR_MAP before updateToolBars restyles components.
	 * The three custom buttons must be on the editing toolbar before that pass so that it restyles
	 * them too. The reflective lookup fills myHtml, which every later method uses.
	 */
	public UIHtmlEditor(boolean allowFontOptions, MTStore store, DrawableIconFactory iconFactory) {

		this.store = store;
		this.iconFactory = iconFactory;

		initMap();

		setStatusBarVisible(false);
		setMainMenuVisible(false);

		String popupMenuItems = "imageButtonFieldPropertiesMenuItem, formPropertiesMenuItem, " +
				"buttonFieldPropertiesMenuItem, radioButtonFieldPropertiesMenuItem, " +
				"checkBoxFieldPropertiesMenuItem, textFieldPropertiesMenuItem, " +
				"textAreaFieldPropertiesMenuItem, selectFieldPropertiesMenuItem, " +
				"tablePropertiesMenuItem, tableCellPropertiesMenuItem," +
				" pagePropertiesMenuItem, fontPropertiesMenuItem, objectPropertiesMenuItem," +
				" paragraphPropertiesPopupMenuItem," +
				" copyItem, copyPlainTextMenuItem," +
				" pasteItem," +
				"fontStyleToolbarSeparator," +
				" fontToolbarSeparator," +
				" alignmentToolbarSeparator," +
				" insertTableRowBeforeMenuItem";
		setRemovedPopupMenuItems(popupMenuItems);
		removePopupMenuItems(popupMenuItems);

		// The appended text starts with ", " so the list stays comma-separated, for example "...,
		// decreaseFontSizeButton, fontsList, fontSizes".
		if (!allowFontOptions) {
			removedToolbarItems.append(", fontsList, fontSizes");
		}
		setShowRulers(false);
		setRemovedToolbarItems(removedToolbarItems.toString());

		// createMenuButton places this button on the editing toolbar. It works through
		// removeAction, attached as a listener on the next line.
		buttonDeleteHyperlink =
				createMenuButton(getEditingToolBar(), UIBabel.getInstance().getString("MTHTMLEditor.removeHyperLink"), "remove-hyperlink",
						new ImageIcon(URLS.createURL("icon:o16/link_delete.png")));
		buttonDeleteHyperlink.addActionListener(removeAction);
		// Putting the name, tooltip and icon on the action lets removeMenuItem, which is built
		// from the same action, show the same label and icon as the button.
		removeAction.putValue(Action.SHORT_DESCRIPTION, UIBabel.getInstance().getString("MTHTMLEditor.removeHyperLink"));
		removeAction.putValue(Action.NAME, UIBabel.getInstance().getString("MTHTMLEditor.removeHyperLink"));
		removeAction.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/link_delete.png")));

		// The item is not placed in the popup here. caretUpdate adds it or removes it through
		// setRemoveComponentsEnabled, depending on whether the selection contains a link.
		removeMenuItem = new JMenuItem(removeAction);

		// The remove-formatting and remove-document buttons follow the same pattern: button,
		// listener, then action values for the tooltip, name and icon.
		Action removeFormatingAction = new RemoveFormatingAction();
		buttonRemoveFormating = createMenuButton(getEditingToolBar(),
				UIBabel.getInstance().getString("MTHTMLEditor.removeFormatting"), "remove-formating",
				new ImageIcon(URLS.createURL("icon:o16/font_delete.png")));
		buttonRemoveFormating.addActionListener(removeFormatingAction);
		removeFormatingAction.putValue(Action.SHORT_DESCRIPTION,
				UIBabel.getInstance().getString("MTHTMLEditor.removeFormatting"));
		removeFormatingAction.putValue(Action.NAME,
				UIBabel.getInstance().getString("MTHTMLEditor.removeFormatting"));
		removeFormatingAction.putValue(Action.SMALL_ICON,
				new ImageIcon(URLS.createURL("icon:o16/font_delete.png")));

		Action removeDocumentAction = new RemoveDocumentAction();
		buttonRemoveDocument = createMenuButton(getEditingToolBar(),
				UIBabel.getInstance().getString("MTHTMLEditor.removeDocument"), "remove-document",
				new ImageIcon(URLS.createURL("icon:o16/document_empty_delete.png")));
		buttonRemoveDocument.addActionListener(removeDocumentAction);
		removeDocumentAction.putValue(Action.SHORT_DESCRIPTION,
				UIBabel.getInstance().getString("MTHTMLEditor.removeDocument"));
		removeDocumentAction.putValue(Action.NAME,
				UIBabel.getInstance().getString("MTHTMLEditor.removeDocument"));
		removeDocumentAction.putValue(Action.SMALL_ICON,
				new ImageIcon(URLS.createURL("icon:o16/document_empty_delete.png")));

		// A single pass over the editing toolbar, the formatting toolbar and the popup menu. It
		// restyles every child and removes leading, doubled and trailing separators left behind by
		// the hidden items.
		updateToolBars(getEditingToolBar(), getFormattingToolBar(), getVisualEditorPopupMenu());

		// Reads the private "html" field declared by HTMLEditor. If the lookup throws, the error
		// is logged and myHtml stays null, and the methods that dereference it then fail when they
		// run.
		try {
			Field htmlField = HTMLEditor.class.getDeclaredField("html");
			htmlField.setAccessible(true);
			myHtml = (JEditorPane) htmlField.get(this);
		} catch (IllegalArgumentException | IllegalAccessException |
				NoSuchFieldException | SecurityException ex) {
			Logger.getLogger(UIHtmlEditor.class.getName()).log(Level.SEVERE, null, ex);
		}

		// Neither toolbar can be dragged out into its own window.
		getEditingToolBar().setFloatable(false);
		getFormattingToolBar().setFloatable(false);

		// The same style sheet is loaded again whenever RemoveFormatingAction or
		// RemoveDocumentAction replaces the document.
		loadExternalStyleSheet("css://2c8");

		setPreferredPasteOperation(1);

		setMinimumSize(new Dimension(200, 200));
	}

	/**
	 * Maps the mouse point to a document offset through the pane UI's viewToModel. It reads the
	 * character element there and tests for an HTML.Tag.A attribute, which is how Swing HTML
	 * documents store a link on its text. The action is called exactly once: with the element and
	 * its attributes when an anchor is found, otherwise with two nulls, so callbacks decide by
	 * testing attribs for null.
	 */
	private void hoverLink(MouseEvent mouseEvent, LinkAction action) {
		int clickPos =
				myHtml.getUI().viewToModel(myHtml, new Point(mouseEvent.getX(), mouseEvent.getY()));
		// The cast requires the pane to hold an EditorHTMLDocument; any other document type throws
		// ClassCastException here.
		EditorHTMLDocument htdoc = (EditorHTMLDocument) myHtml.getDocument();
		// viewToModel returns -1 when the point maps to no position. The check skips the lookup
		// then, and control reaches the null callback below.
		if (htdoc != null && clickPos >= 0) {
			Element element = htdoc.getCharacterElement(clickPos);
			if (element != null) {
				AttributeSet attributes = element.getAttributes();
				AttributeSet anchor = (AttributeSet) attributes.getAttribute(HTML.Tag.A);

				if (anchor != null) {
					action.performAction(element, attributes);
					return;
				}
			}
		}

		// Reached when there is no document, no valid offset, no element, or the element carries
		// no anchor.
		action.performAction(null, null);

	}

	/**
	 * Returns the superclass content with empty paragraphs and headings filled with " &nbsp; " and
	 * with characters invalid in XML removed. Example: "<p><b> </b></p>" becomes "<p> &nbsp;
	 * </p>", since the whole content, inner tags included, is replaced.
	 */
	public String getFixedContent() {
		// The content is rewritten in stages. The regex chain below catches only tags whose body
		// is pure whitespace, turning "<p>\n  </p>" into "<p> &nbsp; </p>". The two loops then
		// catch bodies that hold only markup. Converting "&#160;" to "&nbsp;" first means entity
		// spaces are not counted as visible text later.
		String text = super.getContent();

		// fill empty paragraphs and headings with a non breaking space
		text =
				text.replaceAll("&#160;", "&nbsp;")
						.replaceAll("(<p.*?>)[ \\t\\r\\n\\v\\f]*(</p>)", "$1 &nbsp; $2")
						.replaceAll("(<h\\d.*?>)[ \\t\\r\\n\\v\\f]*(</h\\d>)", "$1 &nbsp; $2");

		// DOTALL lets a body span line breaks, and the lazy group stops at the first closing p
		// tag. Each match is therefore one paragraph body, including any inner tags.
		Pattern p = Pattern.compile("<\\s*p[^>]*>(.*?)<\\s*/\\s*p>", Pattern.DOTALL);
		Matcher matcher = p.matcher(text);
		while (matcher.find()) {
			String group = matcher.group(1);
			// A body is kept when it starts with an image or still has visible text after all tags
			// are stripped. For example, "<b>Hi</b>" leaves "Hi" and is kept, while "<b> </b>"
			// leaves "" and is replaced.
			if (group.trim().startsWith("<img") || !group.replaceAll("<(.|\\n)*?>", "").trim().isEmpty()) {
				continue;
			}
			// Pattern.quote makes the body match literally, so characters such as "(" or "."
			// inside it do not act as regex syntax. The matcher keeps scanning the string it was
			// created on. Because replaceFirst locates the paragraph by its content rather than by
			// position, rebuilding text does not disturb later matches.
			text = text.replaceFirst(String.format("(<p.*?>)%s(</p>)", Pattern.quote(group)), "$1 &nbsp; $2");
		}

		// The same pass for headings. \d accepts h1 through h9, and the opening and closing digits
		// are not required to agree.
		p = Pattern.compile("<\\s*h\\d[^>]*>(.*?)<\\s*/\\s*h\\d>", Pattern.DOTALL);
		matcher = p.matcher(text);
		while (matcher.find()) {
			String group = matcher.group(1);
			if (group.trim().startsWith("<img") || !group.replaceAll("<(.|\\n)*?>", "").trim().isEmpty()) {
				continue;
			}
			text = text.replaceFirst(String.format("(<h\\d.*?>)%s(</h\\d>)", Pattern.quote(group)), "$1 &nbsp; $2");
		}

		// Runs after all the filling, so the final string has no characters that XML forbids.
		return StringUtil.stripInvalidXMLCharacters(text);
	}

	/**
	 * Creates the helper, puts its toggle button first on the editing toolbar, then calls show to
	 * capture the starting text and set the button state. Only after that is it registered for
	 * document changes, so later edits are compared against the captured text.
	 */
	public void setTranslationHandler(TranslationHandler handler) {
		this.translation = new Translation(handler);
		getEditingToolBar().add(translation.getButton(), 0);
		translation.show();
		addDocumentListener(translation);
	}

	public void selectAll() {
		myHtml.selectAll();
	}

	/**
	 * Both focus overrides send focus to the inner editor pane, so the caret becomes active there
	 * and not on the surrounding component.
	 */
	@Override
	protected boolean requestFocusInWindow(boolean temporary) {
		return myHtml.requestFocus(temporary);
	}

	@Override
	public boolean requestFocusInWindow() {
		return myHtml.requestFocusInWindow();
	}

	/**
	 * After the superclass has handled the move, the kit's default cursor becomes a hand over an
	 * anchor and the text cursor elsewhere.
	 */
	@Override
	public void mouseMoved(MouseEvent mouseEvent) {
		super.mouseMoved(mouseEvent);
		hoverLink(mouseEvent, new LinkAction() {
			@Override
			public void performAction(Element elem, AttributeSet attribs) {
				if (attribs != null) {
					((HTMLEditorKit) myHtml.getEditorKit()).setDefaultCursor(new Cursor(
							Cursor.HAND_CURSOR));
				} else {
					setTextCursor();
				}
			}
		});
	}

	/**
	 * The cursor is reset before the enabled check, so a disabled editor still updates its cursor
	 * but never opens the dialog. An enabled click on an anchor opens the hyperlink dialog
	 * preloaded with that link's attributes, and the result is written back over the word at the
	 * caret.
	 */
	@Override
	public void mouseClicked(MouseEvent mouseEvent) {
		super.mouseClicked(mouseEvent);
		setTextCursor();
		if (!isEnabled()) {
			return;
		}

		hoverLink(mouseEvent, new LinkAction() {
			@Override
			public void performAction(Element elem, AttributeSet attribs) {
				if (attribs != null) {
					EditorHTMLDocument htdoc = (EditorHTMLDocument) myHtml.getDocument();

					// Lazily built. Its chooser offers MODEL, SYMBOL and DOCUMENT targets; the
					// fifth argument is false and the second is true.
					if (hyperlinkPropertiesDialog == null) {
						hyperlinkPropertiesDialog =
								new HyperLinkProperties(SwingUtilities.getWindowAncestor(UIHtmlEditor.this),
										true,
										store,
										iconFactory,
										false,
										HyperLinkChooser.ChoosableType.MODEL,
										HyperLinkChooser.ChoosableType.SYMBOL,
										HyperLinkChooser.ChoosableType.DOCUMENT);
					}
					hyperlinkPropertiesDialog.clearSelection();
					hyperlinkPropertiesDialog.initAttributes(attribs);
					hyperlinkPropertiesDialog.setLocationRelativeTo(UIHtmlEditor.this);
					hyperlinkPropertiesDialog.setVisible(true);
					// The result is read as soon as setVisible(true) returns. A null result leaves
					// the document unchanged.
					SimpleAttributeSet newAttribs =
							(SimpleAttributeSet) hyperlinkPropertiesDialog.getAttributes();
					if (newAttribs == null) {
						return;
					}
					int start, end;
					// Targets the word around the caret. If locating the word boundaries throws,
					// it falls back to the full span of the clicked anchor element.
					try {
						start = Utilities.getWordStart(myHtml, myHtml.getCaretPosition());
						end = Utilities.getWordEnd(myHtml, myHtml.getCaretPosition());
					} catch (Exception e) {
						start = elem.getStartOffset();
						end = elem.getEndOffset();
					}
					myHtml.select(start, end);
					// Attributes without an A entry mean the link was cleared, so the anchor is
					// removed over the range. Otherwise the new attributes are merged
					// (replace=false) into the existing character attributes.
					if (!newAttribs.isDefined(HTML.Tag.A)) {
						htdoc.removeAnchorAttribute(start, end - start);
					} else {
						((EditorHTMLDocument) elem.getDocument()).setCharacterAttributes(start, end - start,
								newAttribs, false);
					}
				}
			}
		});
	}

	/**
	 * Replaces the kit's cursor with the text cursor while the editor is enabled, unless it
	 * already is the text cursor.
	 */
	private void setTextCursor() {
		if (((HTMLEditorKit) myHtml.getEditorKit()).getDefaultCursor().getType() !=
				Cursor.TEXT_CURSOR && isEnabled()) {
			((HTMLEditorKit) myHtml.getEditorKit()).setDefaultCursor(new Cursor(Cursor.TEXT_CURSOR));
		}
	}

	/**
	 * One dialog serves both editing and inserting. With an image element selected that has a src,
	 * confirming rewrites that image's attributes. With no image selected, confirming inserts a
	 * new one. Any exception is logged and nothing changes.
	 */
	private void showImageDialog() {
		try {

			// getMousePosition returns null when the pointer is outside the component. The dialog
			// then opens at the centre, for example (200, 150) for a 400x300 editor.
			Point location = getMousePosition();
			if (location == null) {
				location = new Point(getWidth() / 2, getHeight() / 2);
			}

			final Element imageElement = getSelectedImageElement();

			if (imageElement != null) {
				AttributeSet attributes = imageElement.getAttributes();
				String src = (String) (attributes.getAttribute(HTML.Attribute.SRC));
				// A selected image element without a src attribute opens no dialog at all.
				if (src != null) {
					new ImageSelector(store.getCurrentRepository(), attributes) {
						@Override
						protected void onConfirm() {
							getNewAttributes().ifPresent(newAttrs -> {

								// replace=true, so attributes absent from newAttrs are dropped
								// from the image. The span covers exactly the image element's
								// offsets.
								int pos = imageElement.getStartOffset();
								int end = imageElement.getEndOffset();
								((HTMLDocument) imageElement.getDocument()).setCharacterAttributes(pos, end - pos,
										newAttrs, true);
							});
						}


						@Override
						protected void onCancel() {
						}

						@Override
						protected void onHide() {
						}
					}.show(this, location.x, location.y);
				}
			} else {
				new ImageSelector(store.getCurrentRepository()) {
					@Override
					protected void onConfirm() {
						// Only a confirmed selection that yields a URL inserts anything. The URL's
						// external form becomes the image source.
						getImageURL().ifPresent(url -> {
							insertWhiteSpace();
							insertImage(url.toExternalForm());
						});
					}

					@Override
					protected void onCancel() {

					}

					@Override
					protected void onHide() {

					}
				}.show(this, location.x, location.y);
			}
		} catch (Exception ex) {
			Logger.getLogger(UIHtmlEditor.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * This method and showPicturePropertiesDialog share showImageDialog. Which branch runs depends
	 * on whether an image is currently selected, not on which entry point was called.
	 */
	public void showInsertImageDialog() {
		showImageDialog();
	}

	public void showPicturePropertiesDialog() {
		showImageDialog();
	}

	public void showInsertTableDialog() {

		if (insertTableDialog == null) {
			insertTableDialog = new InsertTableDialog(SwingUtilities.getWindowAncestor(this));
		}
		insertTableDialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(this));
		insertTableDialog.setVisible(true);

		// Both values are read after the dialog closes. A null dimensions array stops here, so
		// nothing is inserted. Index 1 is passed to insertTable before index 0.
		int[] dimensions = insertTableDialog.getTableDimensions();
		String attribs = insertTableDialog.getAttributeString();
		if (dimensions == null) {
			return;
		}
		insertTable(dimensions[1], dimensions[0], attribs);
	}

	@Override
	public void showTableCellPropertiesDialog() {
		super.showTableCellPropertiesDialog();
	}

	@Override
	public void showTablePropertiesDialog() {
		super.showTablePropertiesDialog();
	}

	/**
	 * Picks one of two paths from the kit's input attributes at the caret. If they carry an
	 * anchor, the existing link is edited. Otherwise the dialog asks for a target, and a new link
	 * is created over the selection or inserted with the chosen object's title as text.
	 */
	public void showHyperlinkPropertiesDialog() {
		myHtml.requestFocus();
		// The lower end of the selection, whichever direction it was made in. Its character
		// element supplies the fallback range and the document for setCharacterAttributes.
		int caretPos = Math.min(myHtml.getSelectionStart(),
				myHtml.getSelectionEnd());
		EditorHTMLDocument htdoc = (EditorHTMLDocument) myHtml.getDocument();
		Element currElement = htdoc.getCharacterElement(caretPos);
		AttributeSet originalAttributes = ((HTMLEditorKit) myHtml.getEditorKit()).getInputAttributes();

		if (hyperlinkPropertiesDialog == null) {
			hyperlinkPropertiesDialog =
					new HyperLinkProperties(SwingUtilities.getWindowAncestor(this),
							true,
							store,
							iconFactory,
							false,
							HyperLinkChooser.ChoosableType.MODEL,
							HyperLinkChooser.ChoosableType.SYMBOL,
							HyperLinkChooser.ChoosableType.DOCUMENT);
		}
		hyperlinkPropertiesDialog.clearSelection();

		// The cast requires the A attribute value to be a SimpleAttributeSet.
		SimpleAttributeSet a = (SimpleAttributeSet) originalAttributes.getAttribute(HTML.Tag.A);
		if (a != null) {
			hyperlinkPropertiesDialog.initAttributes(originalAttributes);
			hyperlinkPropertiesDialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(this));
			hyperlinkPropertiesDialog.setVisible(true);
			SimpleAttributeSet attribs =
					(SimpleAttributeSet) hyperlinkPropertiesDialog.getAttributes();
			if (attribs == null) {
				return;
			}
			int start = myHtml.getSelectionStart();
			int end = myHtml.getSelectionEnd();
			// With no selection, the range is widened: to the whole anchor element when the caret
			// sits in one, otherwise to the word at the caret, or to the element if word lookup
			// throws. A real selection is used as it is.
			if (start == end && ((AbstractDocument.AbstractElement) currElement).getAttribute(
					HTML.Tag.A) != null) {
				start = currElement.getStartOffset();
				end = currElement.getEndOffset();
				myHtml.select(start, end);
			} else if (start == end) {
				try {
					start = Utilities.getWordStart(myHtml, myHtml.getCaretPosition());
					end = Utilities.getWordEnd(myHtml, myHtml.getCaretPosition());
				} catch (Exception exc) {
					start = currElement.getStartOffset();
					end = currElement.getEndOffset();
				}
				myHtml.select(start, end);
			}

			// The same rule as in mouseClicked: a missing A entry removes the link, and otherwise
			// the new attributes are merged.
			if (!attribs.isDefined(HTML.Tag.A)) {
				htdoc.removeAnchorAttribute(start, end - start);
			} else {
				((EditorHTMLDocument) currElement.getDocument()).setCharacterAttributes(start, end - start,
						attribs, false);
			}
		} else {
			// This path skips initAttributes, so the dialog opens with its selection cleared. A
			// null URL cancels.
			hyperlinkPropertiesDialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(this));
			hyperlinkPropertiesDialog.setVisible(true);
			String url = hyperlinkPropertiesDialog.getUrl();

			if (url == null) {
				return;
			}
			int start = myHtml.getSelectionStart();
			int end = myHtml.getSelectionEnd();
			// With text selected, insertLink wraps that text. Without a selection, a new anchor is
			// inserted; for example, URL "x.html" and title "Intro" give "<a
			// href=x.html>Intro</a>".
			if (start != end) {
				insertLink(url);
			} else {
				String name = hyperlinkPropertiesDialog.getTitleOfSelectedObject();
				insertContent("<a href=" + url + ">" + name + "</a>");
			}
		}
	}

	/**
	 * Runs on every caret move. Dot and mark differ only when a selection exists, and only then is
	 * its HTML dumped and searched for an anchor tag. Selecting plain text, or collapsing the
	 * selection, disables the remove controls.
	 */
	@Override
	public void caretUpdate(CaretEvent e) {
		super.caretUpdate(e);
		if (e.getDot() != e.getMark()) {
			String dump = dumpSelectedContentPortion();
			Matcher m = HYPERLINK_PATTERN.matcher(dump);
			if (m.find()) {
				setRemoveComponentsEnabled(true);
			} else {
				setRemoveComponentsEnabled(false);
			}
		} else {
			setRemoveComponentsEnabled(false);
		}
	}

	/**
	 * Adding a component that already belongs to a container first removes it from there, so
	 * repeated enabling keeps a single copy of the item in the popup. Each add fires
	 * componentAdded, which restyles the item again. The null checks cover calls made before the
	 * constructor has assigned these final fields.
	 */
	private void setRemoveComponentsEnabled(boolean enable) {
		JPopupMenu popupMenu = getVisualEditorPopupMenu();
		if (removeMenuItem != null) {
			if (enable) {
				popupMenu.add(removeMenuItem);
			} else {
				popupMenu.remove(removeMenuItem);
			}
		}
		if (buttonDeleteHyperlink != null) {
			buttonDeleteHyperlink.setEnabled(enable);
		}
	}

	/**
	 * Inserting "</a>" closes the current link at the caret. With a selection, the selection is
	 * replaced by its own HTML minus all anchor tags. One leading or trailing space is written as
	 * &#160;, since a plain space at the edge of inserted HTML can be collapsed. Example: "<a
	 * href='x'> go</a>" becomes "</a>&#160;go".
	 */
	private class RemoveHyperlinkAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent evt) {
			String dump = dumpSelectedContentPortion();
			// A null dump and an empty dump are handled the same way, inserting only the closing
			// tag at the caret.
			if (dump == null || dump.length() == 0) {
				insertContent_("</a>");
			} else {
				Matcher m = HYPERLINK_PATTERN.matcher(dump);
				dump = m.replaceAll("");
				if (dump.startsWith(" ")) {
					dump = "&#160;" + dump.substring(1);
				}
				if (dump.endsWith(" ")) {
					dump = dump.substring(0, dump.length() - 1) + "&#160;";
				}
				insertContent_("</a>" + dump);
			}
		}
	}

	/**
	 * Registering this editor as a container listener makes every later addition to the popup,
	 * including removeMenuItem, pass through componentAdded.
	 */
	@Override
	protected void initPopupMenu() {

		super.initPopupMenu();

		JPopupMenu popup = getVisualEditorPopupMenu();

		popup.addContainerListener(this);
	}

	/**
	 * Each new popup child is restyled, and an item whose action command is
	 * "table-insert-column-before" is taken out again as soon as it is added. Throwables are only
	 * logged as warnings, so a failure here never interrupts the add.
	 */
	@Override
	public void componentAdded(ContainerEvent e) {
		updateComponent(e.getChild());

		try {
			Component c = e.getChild();
			if (c instanceof JMenuItem) {
				JMenuItem mi = (JMenuItem) c;

				if ("table-insert-column-before".equals(mi.getActionCommand())) {
					e.getContainer().remove(c);
				}
			}
		} catch (Throwable t) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
		}
	}

	@Override
	public void componentRemoved(ContainerEvent e) {
	}

	/**
	 * Only the two remove actions call this, and always with true. Nothing in this class sets it
	 * back to false.
	 */
	private void setEdited(boolean edited) {
		this.edited = edited;
	}

	/**
	 * A document replaced by a remove action counts as edited even when the superclass's own check
	 * reports no change.
	 */
	@Override
	public boolean isDocumentEdited() {
		return edited ? true : super.isDocumentEdited();
	}

	private boolean edited = false;

	/**
	 * Looks first for a String flavor whose MIME type starts with "text/2c8", which
	 * HtmlTransferable offers. Without one, the superclass paste runs. With one, the data is
	 * treated as HTML: it is cut to the fragment markers and to the body, converted, and inserted
	 * by context, in this order of checks: pre, table together with form, table, form, then a
	 * plain paragraph.
	 */
	@Override
	public void pastePlainTextFromClipboard(boolean convertLineBreaks) {
		// A read-only pane ignores the paste entirely.
		if (!myHtml.isEditable()) {
			return;
		}
		try {
			Clipboard clipboard = getClipboard(UIHtmlEditor.this);
			if (clipboard == null) {
				return;
			}
			Transferable transferable = clipboard.getContents(UIHtmlEditor.this);
			if (transferable == null) {
				return;
			}

			int index = -1;
			// The first matching flavor wins. Its representation class must be String.
			DataFlavor df[] = transferable.getTransferDataFlavors();
			for (int i = 0; i < df.length; i++) {
				String mimeType = df[i].getMimeType();
				if (df[i].getRepresentationClass() == String.class && mimeType.startsWith("text/2c8")) {
					index = i;
					break;
				}
			}
			if (index == -1) {
				super.pastePlainTextFromClipboard(convertLineBreaks);
				return;
			}
			String clipContentS = (String) transferable.getTransferData(df[index]);
			EditorHTMLDocument htdoc = (EditorHTMLDocument) myHtml.getDocument();
			// Keeps only the text between the markers. The offset 20 skips the start marker
			// itself, which is 20 characters long; for example
			// "...<!--StartFragment--><b>x</b><!--EndFragment-->" yields "<b>x</b>".
			if (clipContentS.indexOf("<!--StartFragment-->") != -1 &&
					clipContentS.indexOf("<!--EndFragment-->") != -1) {
				int indexOfStartFragment =
						clipContentS.indexOf("<!--StartFragment-->");
				int indexOfStartFragmentEnd = indexOfStartFragment + 20;
				clipContentS = clipContentS.substring(indexOfStartFragmentEnd,
						clipContentS.indexOf("<!--EndFragment-->"));
			}
			// Skips past the end of the opening body tag and cuts at the closing one, so "<body
			// class='x'>Hi</body>" yields "Hi". Lower-case and upper-case tags are checked
			// separately, and mixed-case tags are left as they are.
			if (clipContentS.indexOf("<body") != -1 && clipContentS.indexOf("</body>") != -1) {
				int indexOfBody = clipContentS.indexOf("<body");
				int indexOfBodyEnd = clipContentS.indexOf(">", indexOfBody) + 1;
				clipContentS = clipContentS.substring(indexOfBodyEnd, clipContentS.indexOf("</body>"));
			} else if (clipContentS.indexOf("<BODY") != -1 && clipContentS.indexOf("</BODY>") != -1) {
				int indexOfBody = clipContentS.indexOf("<BODY");
				int indexOfBodyEnd = clipContentS.indexOf(">", indexOfBody) + 1;
				clipContentS = clipContentS.substring(indexOfBodyEnd, clipContentS.indexOf("</BODY>"));
			}

			clipContentS = encodeToUnicodeChars(clipContentS);

			int caretPos = myHtml.getCaretPosition();
			// When the caret is already inside a list, every ul, ol and li tag is removed, so the
			// pasted content goes into the current list as plain content.
			if (htdoc.getTopListElement(caretPos) != null) {
				clipContentS = ObnotiaUtilities.replaceAllStartTagOccurances(clipContentS, "ul", "");
				clipContentS = ObnotiaUtilities.replaceAllStartTagOccurances(clipContentS, "ol", "");
				clipContentS = ObnotiaUtilities.replaceAllStartTagOccurances(clipContentS, "li", "");

				clipContentS = ObnotiaUtilities.replaceAll(clipContentS, "</ul>", "");
				clipContentS = ObnotiaUtilities.replaceAll(clipContentS, "</ol>", "");
				clipContentS = ObnotiaUtilities.replaceAll(clipContentS, "</li>", "");
			}
			// Inside a pre block, the kit's InsertHTMLTextAction inserts the content under PRE
			// with no extra wrapping tag. The action finds its target pane from the event source,
			// myHtml.
			if (htdoc.getPreElement(caretPos) != null) { // we are inside a <pre> tag
				HTMLEditorKit.InsertHTMLTextAction insertHTML =
						new HTMLEditorKit.InsertHTMLTextAction("PasteFromClipboard", clipContentS, HTML.Tag.PRE,
								null);
				int modifiers = 0;
				ActionEvent actionEvent =
						new ActionEvent(myHtml, ActionEvent.ACTION_PERFORMED, "PasteFromClipboard", modifiers);
				insertHTML.actionPerformed(actionEvent);

			} else if (htdoc.getTableElement(caretPos) != null &&
					htdoc.getFormElement(caretPos) != null) {
				// When the caret is in both a table and a form, their start offsets decide the
				// parent. A table starting at or after the form's start gets the content under TD;
				// otherwise it goes under FORM. Either way the content is wrapped in a new
				// paragraph.
				Element tableElement = htdoc.getTableElement(caretPos);
				Element formElement = htdoc.getFormElement(caretPos);

				if (tableElement.getStartOffset() >= formElement.getStartOffset()) {
					HTMLEditorKit.InsertHTMLTextAction insertHTML =
							new HTMLEditorKit.InsertHTMLTextAction("PasteFromClipboard", "<p>" + clipContentS + "</p>",
									HTML.Tag.TD, HTML.Tag.P);
					int modifiers = 0;
					ActionEvent actionEvent =
							new ActionEvent(myHtml, ActionEvent.ACTION_PERFORMED, "PasteFromClipboard", modifiers);
					insertHTML.actionPerformed(actionEvent);
				} else {
					HTMLEditorKit.InsertHTMLTextAction insertHTML =
							new HTMLEditorKit.InsertHTMLTextAction("PasteFromClipboard", "<p>" + clipContentS + "</p>",
									HTML.Tag.FORM, HTML.Tag.P);
					int modifiers = 0;
					ActionEvent actionEvent =
							new ActionEvent(myHtml, ActionEvent.ACTION_PERFORMED, "PasteFromClipboard", modifiers);
					insertHTML.actionPerformed(actionEvent);
				}
			} else if (htdoc.getTableElement(caretPos) != null) {
				// Pasting a table into a table inserts it in its own paragraph under TD and
				// returns at once, skipping the paragraph stripping below.
				if (clipContentS.trim().startsWith("<table") ||
						clipContentS.trim().startsWith("<TABLE")) {
					HTMLEditorKit.InsertHTMLTextAction insertHTML =
							new HTMLEditorKit.InsertHTMLTextAction("PasteFromClipboard", "<p>" + clipContentS + "</p>",
									HTML.Tag.TD, HTML.Tag.P);
					int modifiers = 0;
					ActionEvent actionEvent =
							new ActionEvent(myHtml, ActionEvent.ACTION_PERFORMED, "PasteFromClipboard", modifiers);
					insertHTML.actionPerformed(actionEvent);
					return;
				}

				// Other content pasted into a cell loses one leading p start tag and a trailing
				// "</p>", so "<p class='a'>Hi</p>" becomes "Hi" and joins the cell's current
				// paragraph.
				if (clipContentS.trim().startsWith("<p")) {
					clipContentS = ObnotiaUtilities.trimLeft(clipContentS);
					int tagEnd = clipContentS.indexOf(">");
					clipContentS = clipContentS.substring(tagEnd + 1);
					if (clipContentS.endsWith("</p>")) {
						clipContentS =
								clipContentS.substring(0, clipContentS.lastIndexOf("</p>"));
					}
				}
				insertContent(clipContentS);
			} else if (htdoc.getFormElement(caretPos) != null) {
				// Inside a form, only a leading p start tag is removed; a closing "</p>" is kept.
				if (clipContentS.trim().startsWith("<p")) {
					clipContentS = ObnotiaUtilities.trimLeft(clipContentS);
					int tagEnd = clipContentS.indexOf(">");
					clipContentS = clipContentS.substring(tagEnd + 1);
				}
				insertContent(clipContentS);
			} else { // <p>
				boolean found = false;
				// A paragraph spanning more than one offset holds text besides its line end. For
				// example, "Hello" plus the newline spans 6, and a wrapping p tag around the
				// pasted content is then stripped so it merges into that line. An empty paragraph
				// spans 1 and receives the content unchanged.
				if (htdoc.getParagraphElement(caretPos).getEndOffset() - htdoc.getParagraphElement(
						caretPos).getStartOffset() > 1) {
					if (clipContentS.trim().startsWith("<p")) {
						clipContentS = ObnotiaUtilities.trimLeft(clipContentS);
						int tagEnd = clipContentS.indexOf(">");
						clipContentS = clipContentS.substring(tagEnd + 1);
						found = true;
					}
					if (clipContentS.trim().endsWith("</p>")) {
						clipContentS =
								clipContentS.substring(0, clipContentS.lastIndexOf("</p>"));
					}
				}
				// The style property "mso-symbol-font-family:" is renamed to "font-family:" before
				// insertion.
				clipContentS =
						ObnotiaUtilities.replaceAll(clipContentS, "mso-symbol-font-family:",
								"font-family:");
				insertContent(clipContentS);
			}
		} catch (Exception e) {
			Logger.getLogger(UIHtmlEditor.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	/**
	 * Builds HTML for what is selected and puts it on the clipboard as an HtmlTransferable,
	 * offered as HTML, plain text and the custom flavor. Choosing between a selected image, a
	 * caret inside a cell, selected table cells and an ordinary selection decides which dump is
	 * used. Outer divs are then trimmed from the result.
	 */
	protected void copyFormattedTextToClipboard() {
		String srcData;
		// Applies only with no text selection, no selected cells and an image at the caret whose
		// view is a selected CustomImageView. Afterwards the empty-selection check below returns,
		// so only the image is copied.
		if (myHtml.getSelectionStart() == myHtml.getSelectionEnd() &&
				((EditorHTMLDocument) myHtml.getDocument()).selectedCells.isEmpty() &&
				((EditorHTMLDocument) myHtml.getDocument()).getImageElement(myHtml.getCaretPosition()) !=
						null) {
			View imageView =
					ObnotiaUtilities.getViewForElement(((EditorHTMLDocument) myHtml.getDocument()).getImageElement(
							myHtml.getCaretPosition()), myHtml);
			if (imageView instanceof CustomImageView) {
				if (((CustomImageView) imageView).isSelected()) {
					srcData = dumpSelectedElementContent(imageView.getElement());

					HtmlTransferable contents =
							new HtmlTransferable(getSelectedPlainText(), srcData);
					Clipboard clipboard = getClipboard(UIHtmlEditor.this);
					// A null owner means no callback when another program later replaces the
					// clipboard contents.
					clipboard.setContents(contents, null);
				}
			}
		}
		if (myHtml.getSelectionStart() == myHtml.getSelectionEnd() &&
				((EditorHTMLDocument) myHtml.getDocument()).selectedCells.isEmpty()) {
			return;
		}

		try {
			EditorHTMLDocument htdoc = (EditorHTMLDocument) myHtml.getDocument();
			// A caret inside a cell with no cell selection copies the selected portion with the
			// tables around it trimmed away.
			if (htdoc.getTableCellElement(myHtml.getCaretPosition()) != null &&
					htdoc.selectedCells.isEmpty()) {
				srcData = dumpSelectedDocumentPortion();
				String clipContentS = srcData;
				clipContentS = ObnotiaUtilities.purgeOuterTables(clipContentS, myHtml.getCaretPosition(), htdoc);
				srcData = clipContentS;
			} else if (!htdoc.selectedCells.isEmpty()) {
				htdoc.getTableElement(myHtml.getCaretPosition());
				int first =
						((Element) htdoc.selectedCells.get(0)).getStartOffset();
				int last =
						((Element) htdoc.selectedCells.get(htdoc.selectedCells.size() -
								1)).getEndOffset();
				Element firstElement = (Element) htdoc.selectedCells.get(0);
				Element lastElement =
						(Element) htdoc.selectedCells.get(htdoc.selectedCells.size() - 1);
				Element firstTableElement =
						htdoc.getTableElement(firstElement.getStartOffset());
				Element lastTableElement =
						htdoc.getTableElement(lastElement.getStartOffset());

				// min and max order the first and last cell offsets. A text selection inside that
				// range, or no text selection, copies cells: dumpSelectedTableCells when the first
				// and last cells share a table, otherwise the plain document portion. A selection
				// reaching outside the cells also copies the plain portion.
				int min = Math.min(first, last);
				int max = Math.max(first, last);

				int selStart = myHtml.getSelectionStart();
				int selEnd = myHtml.getSelectionEnd();
				int minSel = Math.min(selStart, selEnd);
				int maxSel = Math.max(selStart, selEnd);

				if ((min <= minSel && maxSel <= max) || minSel == maxSel) {
					if (lastTableElement != firstTableElement) {
						srcData = dumpSelectedDocumentPortion();
					} else {
						srcData = ObnotiaUtilities.dumpSelectedTableCells(htdoc.selectedCells);
					}
				} else {
					srcData = dumpSelectedDocumentPortion();
				}
			} else {
				srcData = dumpSelectedDocumentPortion();
			}
			// Applied on every path that reaches here, so wrapping divs around the selection are
			// trimmed from the result.
			srcData =
					ObnotiaUtilities.purgeOuterDivs(srcData, myHtml.getSelectionStart(), myHtml.getSelectionEnd(),
							htdoc);

			HtmlTransferable contents = new HtmlTransferable(getSelectedPlainText(), srcData);
			Clipboard clipboard = getClipboard(UIHtmlEditor.this);
			clipboard.setContents(contents, null);
		} catch (Exception ex) {
			Logger.getLogger(UIHtmlEditor.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Uses the system clipboard when no security manager is installed or when it grants
	 * AWTPermission("accessClipboard"). Otherwise each call returns a newly created Clipboard
	 * object.
	 */
	private Clipboard getClipboard(Component c) {
		boolean canAccessSystemClipboard = true;
		SecurityManager securityManager;
		securityManager = System.getSecurityManager();
		if (securityManager != null) {
			try {
				securityManager.checkPermission(new java.awt.AWTPermission("accessClipboard"));
				canAccessSystemClipboard = true;
			} catch (SecurityException se) {
				canAccessSystemClipboard = false;
			}
		}
		if (canAccessSystemClipboard) {
			return c.getToolkit().getSystemClipboard();
		} else {
			return new Clipboard("Sandboxed Component Clipboard");
		}
	}

	/**
	 * Replaces the whole document with its trimmed plain text; for example "<p><b>Hi</b>
	 * there</p>" becomes "Hi there". A fresh document from the kit receives the text, setContent
	 * reloads the pane's HTML, the style sheet is reloaded, and the editor is marked edited. The
	 * inherited changedUpdate is then called with no event.
	 */
	private class RemoveFormatingAction extends AbstractAction {
		public void actionPerformed(ActionEvent evt) {
			int answer =
					JOptionPane.showConfirmDialog(null, UIBabel.getInstance().getString("MTHTMLEditor.removeFormattingMsg"),
							UIBabel.getInstance().getString("MTHTMLEditor.removeFormatting"), JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);
			// 0 is JOptionPane.YES_OPTION. No, and closing the dialog, leave the content
			// untouched.
			if (answer == 0) { // replace the content by its plain text
				try {
					EditorHTMLDocument htdoc =
							(EditorHTMLDocument) myHtml.getDocument();
					String text = htdoc.getText(0, htdoc.getLength()).trim();

					Document doc =
							((HTMLEditorKit) myHtml.getEditorKit()).createDefaultDocument();

					myHtml.setDocument(doc);
					myHtml.getDocument().insertString(0, text, null);
					setContent(myHtml.getText());
					loadExternalStyleSheet("css://2c8");
					setEdited(true);
					changedUpdate(null);
				} catch (BadLocationException ex) {
					Logger.getLogger(UIHtmlEditor.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}

	/**
	 * After confirmation, swaps in a fresh default document, passes whatever text it holds to
	 * setContent, reloads the style sheet, marks the editor edited and calls the inherited
	 * removeUpdate with no event.
	 */
	private class RemoveDocumentAction extends AbstractAction {
		public void actionPerformed(ActionEvent evt) {
			int answer =
					JOptionPane.showConfirmDialog(null, UIBabel.getInstance().getString("MTHTMLEditor.removeDocumentMsg"),
							UIBabel.getInstance().getString("MTHTMLEditor.removeDocument"), JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);

			if (answer == 0) { // replace the document by an empty one
				try {
					Document doc =
							((HTMLEditorKit) myHtml.getEditorKit()).createDefaultDocument();

					myHtml.setDocument(doc);
					String text = doc.getText(0, doc.getLength());

					setContent(text);

					loadExternalStyleSheet("css://2c8");
					setEdited(true);

					removeUpdate(null);
				} catch (BadLocationException ex) {
					Logger.getLogger(UIHtmlEditor.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}

	/**
	 * Keeps translation flags in step with edits. It compares the whole document text with the
	 * text captured for the current language. In the default language, any change clears the
	 * translated flag of every other language. In another language, a change marks it translated
	 * by clicking the toggle, unless the user has already touched the button since show.
	 */
	private class Translation implements DocumentListener, ActionListener {

		/**
		 * Once set by a user action, updated stops changing flags until show calls setOriginalText
		 * again.
		 */
		private boolean touched = false;

		/**
		 * Per-language cache of the trimmed, lower-cased starting text. A value is stored only
		 * when absent, so a later show for the same language compares against the first captured
		 * text.
		 */
		private final Map<MTLanguage, String> original = new HashMap<>();

		/**
		 * Set around the code's own setSelected and doClick calls, so the action does not treat
		 * them as the user touching the button.
		 */
		private boolean ignoreButtonClick;

		private final Action action;

		private final JToggleButton button;

		/**
		 * The handler's flag as captured in show. isTranslationChanged compares it with the
		 * current flag.
		 */
		private boolean wasTranslated;

		private final TranslationHandler translationHandler;

		/**
		 * Taken from the store once, at construction. Switching languages later does not update
		 * it.
		 */
		private MTLanguage currentLanguage;

		public Translation(TranslationHandler translationHandler) {
			this.translationHandler = translationHandler;
			this.currentLanguage = store.getCurrentLanguage();
			this.action = createTranslatedAction();

			// The override keeps the button disabled in the default language even when its action
			// is enabled, because action enabling passes through setEnabled.
			this.button = new JToggleButton(action) {
				@Override
				public void setEnabled(boolean b) {
					super.setEnabled(b && !currentLanguage.isDefaultLanguage());
				}
			};

			button.setBorderPainted(false);

		}

		/**
		 * All three document events normalize the whole text and compare it. An attribute-only
		 * change leaves the text equal and so changes no flags.
		 */
		public void insertUpdate(DocumentEvent e) {
			updated(getText(e));
		}

		public void removeUpdate(DocumentEvent e) {
			updated(getText(e));
		}

		public void changedUpdate(DocumentEvent e) {
			updated(getText(e));
		}

		public void actionPerformed(ActionEvent e) {
			touched = true;
		}

		public JToggleButton getButton() {
			return button;
		}

		public boolean isTranslationChanged() {
			return wasTranslated != translationHandler.isTranslated();
		}

		/**
		 * Captures the original text and the flag before touching the button. In the default
		 * language, the button is deselected and its action disabled. Elsewhere, the button
		 * mirrors the handler's flag, and its tooltip says whether the content is marked
		 * translated.
		 */
		public void show() {
			setOriginalText();
			wasTranslated = translationHandler.isTranslated();
			if (this.currentLanguage.isDefaultLanguage()) {
				button.setSelected(false);
				action.putValue(Action.SHORT_DESCRIPTION,
						UIBabel.getInstance().getString("Label_always_translated"));
				action.setEnabled(false);
			} else {
				action.setEnabled(true);
				ignoreButtonClick = true;
				button.setSelected(translationHandler.isTranslated());
				ignoreButtonClick = false;
				if (translationHandler.isTranslated()) {
					action.putValue(Action.SHORT_DESCRIPTION,
							UIBabel.getInstance().getString("Label_marked_translated"));
				} else {
					action.putValue(Action.SHORT_DESCRIPTION,
							UIBabel.getInstance().getString("Label_not_marked_translated"));
				}
			}
		}

		private String getOriginalText() {
			return original.get(currentLanguage);
		}

		private void setOriginalText() {
			if (!original.containsKey(currentLanguage)) {
				// Normalized the same way as getText(DocumentEvent), trimmed and lower-cased, so
				// "Hello " and "hello" compare as unchanged.
				original.put(currentLanguage, translationHandler.getText().trim().toLowerCase());
			}
			touched = false;
		}

		private String getText(DocumentEvent e) {
			try {
				Document doc = e.getDocument();
				return doc.getText(0, doc.getLength()).trim().toLowerCase();
			} catch (Exception ex) {
				// Any failure to read the document returns the original text, so updated sees no
				// change.
				return getOriginalText();
			}
		}

		/**
		 * For example, in a non-default language where the text changes from "hello" to "hallo"
		 * and the handler is not marked translated, doClick selects the toggle. That fires the
		 * action, which calls setTranslated(true). ignoreButtonClick keeps touched false, so
		 * further edits are still checked, and the handler is by then translated, so nothing more
		 * happens.
		 */
		private void updated(String text) {
			if (touched) {
				return;
			}

			boolean modified = !text.equals(getOriginalText());
			if (modified) {
				if (currentLanguage.isDefaultLanguage()) {
					store.getCurrentLanguages();
					// Each non-default language is cleared by its UUID, so a change in the default
					// language marks all of its translations out of date.
					for (MTLanguage mTLanguage : store.getCurrentLanguages()) {
						if (!mTLanguage.isDefaultLanguage()) {
							translationHandler.setTranslated(mTLanguage.getUUID(), false);
						}
					}
				} else {
					if (!translationHandler.isTranslated()) {
						ignoreButtonClick = true;
						button.doClick();
						ignoreButtonClick = false;
					}
				}
			}
		}

		/**
		 * By the time the action runs, the toggle has already flipped, so button.isSelected is the
		 * new state written to the handler. The action starts disabled until show enables it. It
		 * has an icon but no name, so the button shows only the icon.
		 */
		private Action createTranslatedAction() {

			AbstractAction translatedAction = new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (!ignoreButtonClick) {
						touched = true;
					}

					translationHandler.setTranslated(button.isSelected());

					if (translationHandler.isTranslated()) {
						putValue(Action.SHORT_DESCRIPTION, UIBabel.getInstance().getString("Label_marked_translated"));
					} else {
						putValue(Action.SHORT_DESCRIPTION,
								UIBabel.getInstance().getString("Label_not_marked_translated"));
					}
				}
			};

			translatedAction.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/environment.png")));
			translatedAction.setEnabled(false);

			return translatedAction;
		}
	}

	/**
	 * getComponents returns an array copy, so removing or inserting children does not disturb the
	 * walk. Invisible children are skipped entirely. A separator at the start, or one following
	 * another separator, is removed, and a trailing separator is removed at the end; for example
	 * [Sep, A, Sep, Sep, B, Sep] becomes [A, Sep, B]. Adjacent combo boxes get a 2x2 gap inserted
	 * between them.
	 */
	private void updateToolBars(Container... containers) {
		for (Container container : containers) {
			Component prevComponent = null;

			for (Component component : container.getComponents()) {

				updateComponent(component);

				if (component.isVisible()) {
					if (component instanceof JPopupMenu.Separator &&
							(prevComponent instanceof JPopupMenu.Separator ||
									prevComponent == null) ||
							component instanceof JToolBar.Separator &&
									(prevComponent instanceof JToolBar.Separator ||
											prevComponent == null)) {
						container.remove(component);
					} else if (prevComponent instanceof JComboBox &&
							component instanceof JComboBox) {
						// The index comes from the live child list, so the gap goes directly
						// before the second combo. prevComponent stays on the first combo, so a
						// third combo in a row also gets a gap.
						int index = Arrays.asList(container.getComponents()).indexOf(component);

						container.add(Box.createRigidArea(new Dimension(2, 2)), index);
					} else {
						prevComponent = component;
					}
				}
			}

			if (prevComponent instanceof JPopupMenu.Separator ||
					prevComponent instanceof JToolBar.Separator) {
				container.remove(prevComponent);
			}

		}
	}

	/**
	 * Buttons lose their border and take the table entry found by lower-cased action command, or
	 * else by lower-cased action name. A button with an action gets the icon set on its action,
	 * the key stroke bound while the window has focus, and the text. A button without an action is
	 * changed only when the entry has an icon. Combo boxes get a localizing renderer and a width
	 * that depends on their contents.
	 */
	private void updateComponent(Component component) {
		if (component instanceof AbstractButton) {
			AbstractButton button = (AbstractButton) component;
			button.setBorderPainted(false);

			Action action = button.getAction();
			String cmd = button.getActionCommand().toLowerCase();

			ToolBarItem item = TOOLBAR_MAP.get(cmd);

			if (action != null) {
				if (item == null) {
					item = TOOLBAR_MAP.get(((String) action.getValue(Action.NAME)).toLowerCase());
				}

				if (item != null) {
					if (item.icon != null) {
						action.putValue(Action.SMALL_ICON, item.icon);
					}
					if (item.keyStroke != null) {
						button.registerKeyboardAction(action, item.keyStroke,
								JComponent.WHEN_IN_FOCUSED_WINDOW);
					}
					setText(button, item.text);
				}
			} else if (item != null && item.icon != null) {
				button.setIcon(item.icon);
				setText(button, item.text);
			}

			if ("font-foreground".equals(cmd)) {

				// The text-colour button loses all of its listeners and gets an action that opens
				// UIColorChooser starting at black. A cancelled chooser returns null and leaves
				// the font colour as it was.
				for (ActionListener al : button.getActionListeners()) {
					button.removeActionListener(al);
				}

				action = new AbstractAction() {

					@Override
					public void actionPerformed(ActionEvent e) {
						Color color = UIColorChooser.showDialog(UIHtmlEditor.this, "", Color.BLACK);
						if (color != null) {
							changeFontForeground(color);
						}
					}
				};

				action.putValue(Action.SHORT_DESCRIPTION, item.text);
				action.putValue(Action.SMALL_ICON, item.icon);
				button.setAction(action);
			}
		}

		if (component instanceof JComboBox) {
			JComboBox cb = (JComboBox) component;

			cb.setRenderer(new DefaultListCellRenderer() {

				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index,
						boolean isSelected, boolean cellHasFocus) {
					// The rendered text is localized. A "Heading" entry is numbered by its list
					// index, or by the selected index when the closed box is painted with index
					// -1. This relies on "Heading 1" sitting at index 1, so index 2 renders as the
					// localized heading label followed by " 2".
					JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
							cellHasFocus);

					String text = label.getText();
					if (text.contains("Heading")) {
						int heading = index == -1 ? cb.getSelectedIndex() : index;
						label.setText(UIBabel.getInstance().getString("MTHTMLEditor.heading") + " " + heading);
					} else if (text.contains("(default font)")) {
						label.setText(UIBabel.getInstance().getString("MTHTMLEditor.defaultFont"));
					} else if (text.contains("(default size)")) {
						label.setText(UIBabel.getInstance().getString("MTHTMLEditor.standard"));
					}
					return label;

				}
			});
			// The contents decide the width. A heading list, recognized by "Heading 1" at index 1,
			// is 75 wide and loses headings 4 to 6. A list whose second entry parses as an
			// integer, such as font sizes, is 55 wide. Any other list, such as font names, is 170
			// wide. With fewer than two entries, getElementAt returns null and no width is set.
			DefaultComboBoxModel model = (DefaultComboBoxModel) cb.getModel();
			if ("Heading 1".equals(model.getElementAt(1))) {
				cb.setPreferredSize(new Dimension(75, 20));
				model.removeElement("Heading 4");
				model.removeElement("Heading 5");
				model.removeElement("Heading 6");
			} else {
				try {
					if (model.getElementAt(1) != null) {
						Integer.parseInt(model.getElementAt(1).toString().trim());
						cb.setPreferredSize(new Dimension(55, 20));
					}
				} catch (NumberFormatException ex) {
					cb.setPreferredSize(new Dimension(170, 20));
				}
			}
		}
	}

	/**
	 * Menu items show the text as their label. Toolbar buttons get it only as a tooltip, so they
	 * stay icon-only.
	 */
	private void setText(AbstractButton button, String text) {
		if (button instanceof JMenuItem) {
			button.setText(text);
		} else {
			button.setToolTipText(text);
		}
	}

	/**
	 * Keys are the lower-cased superclass action commands or action names, such as "align left" or
	 * "picture properties...", because updateComponent lower-cases before each lookup. Only the
	 * entries for copy, cut and paste to and from the clipboard, undo and redo carry key strokes:
	 * Ctrl+C, Ctrl+X, Ctrl+V, Ctrl+Z and Ctrl+Y.
	 */
	private void initMap() {
		TOOLBAR_MAP.put("copy-to-clipboard",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/copy.png")),
						KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), UIBabel.getInstance().getString(
						"MTHTMLEditor.copy")));

		TOOLBAR_MAP.put("cut-to-clipboard",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/cut.png")),
						KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK), UIBabel.getInstance().getString(
						"MTHTMLEditor.cut")));

		TOOLBAR_MAP.put("paste-from-clipboard",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/clipboard_paste.png")),
						KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), UIBabel.getInstance().getString(
						"MTHTMLEditor.paste")));

		TOOLBAR_MAP.put("copy",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/copy.png")), null, UIBabel.getInstance().getString(
						"MTHTMLEditor.copy")));

		TOOLBAR_MAP.put("cut",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/cut.png")), null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.cut")));

		TOOLBAR_MAP.put("paste",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/clipboard_paste.png")), null, UIBabel.getInstance()
						.getString("MTHTMLEditor.paste")));

		TOOLBAR_MAP.put("insert-symbol",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/sum.png")), null, UIBabel.getInstance().getString(
						"MTHTMLEditor.insertSymbol")));

		TOOLBAR_MAP.put("undo",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/undo.png")),
						KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK),
						UIBabel.getInstance().getString(
								"MTHTMLEditor.undo")));

		TOOLBAR_MAP.put("redo",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/redo.png")),
						KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK),
						UIBabel.getInstance().getString(
								"MTHTMLEditor.redo")));

		TOOLBAR_MAP.put("table-insert",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/table_add.png")), null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.insertTable")));

		TOOLBAR_MAP.put("table-insert-row",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/table_selection_row_add.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.insertRow")));

		TOOLBAR_MAP.put("table-insert-column",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/table_selection_column_add.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.insertColumn")));

		TOOLBAR_MAP.put("table-cell-delete",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/table_selection_cell_delete.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.deleteCell")));

		TOOLBAR_MAP.put("table-select",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/table_selection_block.png")),
						null, UIBabel.getInstance().getString(
						"MTHTMLEditor.selectTable")));

		TOOLBAR_MAP.put("table-column-select",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/table_selection_column.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.selectColumn")));

		TOOLBAR_MAP.put("table-row-select",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/table_selection_row.png")), null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.selectRow")));

		TOOLBAR_MAP.put("table-cell-select",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/table_selection_cell.png")), null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.selectCell")));

		TOOLBAR_MAP.put("table-cell-split",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/table_selection_block.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.splitCell")));

		TOOLBAR_MAP.put("table-cell-merge",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/table_selection_block.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.mergeCells")));

		TOOLBAR_MAP.put("font-bold",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/font_style_bold.png")), null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.bold")));

		TOOLBAR_MAP.put("font-italic",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/font_style_italics.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.italic")));

		TOOLBAR_MAP.put("font-underline",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/font_style_underline.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.underline")));

		TOOLBAR_MAP.put("bold",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/font_style_bold.png")), null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.bold")));

		TOOLBAR_MAP.put("italic",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/font_style_italics.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.italic")));

		TOOLBAR_MAP.put("underline",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/font_style_underline.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.underline")));

		TOOLBAR_MAP.put("subscript",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/font_style_subscript.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.subscript")));

		TOOLBAR_MAP.put("superscript",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/font_style_superscript.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.superscript")));

		TOOLBAR_MAP.put("left-justify",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/text_align_left.png")), null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.alignLeft")));

		TOOLBAR_MAP.put("center-justify",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/text_align_center.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.centered")));

		TOOLBAR_MAP.put("right-justify",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/text_align_right.png")), null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.alignRight")));

		TOOLBAR_MAP.put("align left",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/text_align_left.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.alignLeft")));

		TOOLBAR_MAP.put("center",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/text_align_center.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.centered")));

		TOOLBAR_MAP.put("align right",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/text_align_right.png")), null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.alignRight")));

		TOOLBAR_MAP.put("align-justify",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/text_align_justified.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.justify")));

		TOOLBAR_MAP.put("insert-ordered-list",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/list_style_numbered.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.numberedList")));

		TOOLBAR_MAP.put("insert-unordered-list",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/list_style_bullets.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.bulletList")));

		TOOLBAR_MAP.put("hyperlink-properties",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/link.png")), null, UIBabel.getInstance().getString(
						"MTHTMLEditor.hyperLinkProperties")));

		TOOLBAR_MAP.put("insert-image",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/photo_landscape_add.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.insertImage")));

		TOOLBAR_MAP.put("picture properties...",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/photo_landscape_edit.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.imageProperties")));

		TOOLBAR_MAP.put("list properties...",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/list_style_bullets.png")),
						null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.listProperties")));

		TOOLBAR_MAP.put("font-foreground",
				new ToolBarItem(new ImageIcon(URLS.createURL("icon:o16/painters_palette.png")), null,
						UIBabel.getInstance().getString(
								"MTHTMLEditor.textColor")));
	}

	/**
	 * An icon, key stroke and label for one toolbar or menu entry. A null icon or key stroke
	 * leaves that part of the button as it was.
	 */
	private static class ToolBarItem {
		final ImageIcon icon;
		final KeyStroke keyStroke;
		final String text;

		ToolBarItem(ImageIcon icon, KeyStroke keyStroke, String text) {
			this.icon = icon;
			this.keyStroke = keyStroke;
			this.text = text;
		}
	}

	/**
	 * Offers the same selection in three String flavors. The HTML flavor and the custom "text/2c8"
	 * flavor both return htmlData, and plain text returns plainData. pastePlainTextFromClipboard
	 * looks for the custom flavor, so a copy made here and pasted into this editor takes the HTML
	 * path.
	 */
	private static class HtmlTransferable implements Transferable {
		private static final DataFlavor supportedFlavors[];

		static {
			try {
				supportedFlavors =
						new DataFlavor[]{new DataFlavor("text/html;class=java.lang.String"),
						new DataFlavor("text/plain;class=java.lang.String"),
						new DataFlavor("text/2c8;class=java.lang.String")};
			} catch (ClassNotFoundException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		private final String plainData;
		private final String htmlData;

		public HtmlTransferable(String plainData, String htmlData) {
			this.plainData = plainData;
			this.htmlData = htmlData;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return supportedFlavors;
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			for (DataFlavor supportedFlavor : supportedFlavors) {
				// DataFlavor equality compares MIME type and representation class, so a String
				// HTML flavor from another source also counts as supported.
				if (supportedFlavor.equals(flavor)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException, IOException {
			// Answers by array index, so the order of the flavors in the static initializer
			// decides which string each flavor returns.
			if (flavor.equals(supportedFlavors[0])) {
				return htmlData;
			} else if (flavor.equals(supportedFlavors[1])) {
				return plainData;
			} else if (flavor.equals(supportedFlavors[2])) {
				return htmlData;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}
	}

	/**
	 * The callback for hoverLink. It receives the anchor's character element and its attributes,
	 * or two nulls when no link is under the point.
	 */
	private interface LinkAction {
		void performAction(Element elem, AttributeSet attribs);

	}

}
