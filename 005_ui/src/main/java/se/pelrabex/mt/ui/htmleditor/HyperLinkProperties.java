package se.pelrabex.mt.ui.htmleditor;

import java.awt.Window;
import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;

/**
 * Link editor for an anchor whose href has the form "TYPE:uuid", for example "MODEL:abc".
 */
class HyperLinkProperties extends HyperLinkChooser {

    private static final String MODEL_TYPE_ID = "MODEL";
    private static final String DOC_TYPE_ID = "EXTERNAL_DOCUMENT";

    private AttributeSet attributes;

    public HyperLinkProperties(Window parent, boolean modal, MTStore store, 
            DrawableIconFactory iconFactory, boolean allowMultipleSelection,
            ChoosableType... types) {

        // The attribute tag dialog always allows only one object to be linked
        // (i.e. multi-selection is always disabled).
        super(parent, true, store, iconFactory, false,
                ChoosableType.MODEL, ChoosableType.SYMBOL, ChoosableType.DOCUMENT);
    }

    
    /**
     * Takes the attributes from the selected text in the html pane and uses
     * that to initialize the dialog (such as pre-selecting the currently 
     * linked object).
     * 
     * @param attribs 
     */
    public void initAttributes(AttributeSet attribs) {
        
        attributes = attribs;

        // The anchor value must be a SimpleAttributeSet; any other AttributeSet type makes this
        // cast throw.
        SimpleAttributeSet a = (SimpleAttributeSet) attribs.getAttribute(HTML.Tag.A);
        if (a != null) {
            String href = (String) a.getAttribute(HTML.Attribute.HREF);
            // An href without ':' leaves every tab's selection as it is.
            if (href != null && href.contains(":")) {
                if (a.containsAttribute(HTML.Attribute.HREF, href)) {
                    // For example, "EXTERNAL_DOCUMENT:abc" splits into the type
                    // "EXTERNAL_DOCUMENT" and the uuid "abc".
                    String[] url = href.split(":");

                    // Ask hyperlink chooser to select the linked object
                    if (url[0].equals(MODEL_TYPE_ID)) {
                        setSelectedObject(ChoosableType.MODEL, url[1]);
                    } else if (url[0].equals(DOC_TYPE_ID)) {
                        setSelectedObject(ChoosableType.DOCUMENT, url[1]);
                    } else{
                        // assume the object is a symbol
                        setSelectedObject(ChoosableType.SYMBOL, url[1]);
                    }
                }
            }
        } else {
            // No object is linked, so unselect everything.
            clearSelection();
        }
    }

    /**
     * Returns the new attributes from the current selection.
     * 
     * This method will return null if no valid object is selected.
     * 
     * @return the new attributes, or null if selection is invalid
     */
    public AttributeSet getAttributes() {

        // Null when nothing was chosen with OK.
        String newUrl = getUrl();
        if (newUrl == null) {
            return null;
        }

        SimpleAttributeSet newAttribs = new SimpleAttributeSet();
        SimpleAttributeSet hrefSet = new SimpleAttributeSet();

        // initAttributes must have run first, because attributes is read here. The other anchor
        // attributes are copied over and HREF is overwritten afterwards.
        if (attributes.getAttribute(HTML.Tag.A) != null) {

            // Transfer attributes from old attribute set
            Enumeration names = ((AttributeSet) attributes.getAttribute(HTML.Tag.A)).getAttributeNames();

            while (names.hasMoreElements()) {
                Object name = names.nextElement();

                // The model attribute is not copied into the new anchor.
                if (name == StyleConstants.ModelAttribute) {
                    continue;
                }
                if (name != StyleConstants.NameAttribute) {
                }

                Object value = ((AttributeSet) attributes.getAttribute(HTML.Tag.A)).getAttribute(name);

                if (value != null && name != null) {
                    hrefSet.addAttribute(name, value);
                }
            }
        }

        hrefSet.addAttribute(HTML.Attribute.HREF, newUrl);
        newAttribs.addAttribute(HTML.Tag.A, hrefSet);

        return newAttribs;
    }

    public String getUrl() {

        Object selected = getSingleSelection();

        String type = null;
        String uuid = null;

        if (selected instanceof MTModelHeader) {
            type = MODEL_TYPE_ID;
            uuid = ((MTModelHeader) selected).getUUID();

        } else if (selected instanceof MTSymbolHeader) {
            // Symbols use their own type ID as the prefix. That is why initAttributes treats any
            // prefix other than the model and document IDs as a symbol.
            type = ((MTSymbolHeader) selected).getTypeID();
            uuid = ((MTSymbolHeader) selected).getUUID();

        } else if (selected instanceof MTDocumentHeader) {
            type = DOC_TYPE_ID;
            uuid = ((MTDocumentHeader) selected).getUUID();
        }

        if (type != null && uuid != null) {
            return type + ":" + uuid;
        } else {
            return null;
        }
    }

    /**
     * Returns the title of the selected object, or null.
     * 
     * @return 
     */
    public String getTitleOfSelectedObject() {
        Object selected = getSingleSelection();

        if (selected instanceof MTModelHeader) {
            return ((MTModelHeader) selected).getTitle();
        } else if (selected instanceof MTSymbolHeader) {
            return ((MTSymbolHeader) selected).getTitle();
        } else if (selected instanceof MTDocumentHeader) {
            return ((MTDocumentHeader) selected).getTitle();
        }

        return null;
    }
}
