/*
 * Abstract image chooser that edits the SRC of an image's HTML attributes. Any existing SRC is
 * parsed into a URL that the superclass starts from. getNewAttributes copies the original
 * attributes, if there were any, and sets SRC to the chosen image URL.
 */
package se.pelrabex.mt.ui.htmleditor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.ui.images.UIImageChooser;

abstract class ImageSelector extends UIImageChooser {

    private AttributeSet attrs;
    
    public ImageSelector(MTRepository repository, AttributeSet attrs) {
        // parseAttributes is static because it runs inside the super call, before this object's
        // fields exist; attrs must be non-null here.
        super(repository, parseAttributes(attrs), UIImageChooser.ImageTag.values());
        this.attrs = attrs;
    }

    public ImageSelector(MTRepository repository) {
        // With no attributes, attrs stays null and getNewAttributes starts from an empty set.
        super(repository, null, UIImageChooser.ImageTag.values());
    }

    public Optional<SimpleAttributeSet> getNewAttributes() {
        // Yields an empty Optional when no image URL is chosen; otherwise a copy of the attributes
        // with only SRC changed.
        return getImageURL().map(imageUrl -> {
            SimpleAttributeSet newAttribs = attrs == null ? new SimpleAttributeSet() : new SimpleAttributeSet(attrs);
            newAttribs.addAttribute(HTML.Attribute.SRC, imageUrl.toExternalForm());
            return newAttribs;
        });
    }
    
    private static URL parseAttributes(AttributeSet attrs) {

        // Construct a valid image URL from the attributes, if possible
        final String src = (String) attrs.getAttribute(HTML.Attribute.SRC);
        if (src != null) {
            try {
                return new URL(src);
            } catch (MalformedURLException ex) {
                // A malformed SRC is logged, and null is passed on as though there were no SRC.
                Logger.getLogger(ImageSelector.class.getName()).log(Level.WARNING, null, ex);
            }
        }
        
        return null;
    }
}
