// Stand-in for the commercial HTML editor component's image view (package obnotia.administration.editors), built on Swing's ImageView.
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.html.ImageView;

/**
 * An image in HTMLEditor that the user can select by clicking it; a selected image is framed.
 */
public class CustomImageView extends ImageView {

    public CustomImageView(Element elem) {
        super(elem);
    }

    /**
     * @return whether the image is the one selected in its editor
     */
    public boolean isSelected() {
        HTMLEditor editor = (HTMLEditor) SwingUtilities.getAncestorOfClass(HTMLEditor.class, getContainer());
        return editor != null && editor.getSelectedImageElement() == getElement();
    }

    @Override
    public void paint(Graphics g, Shape a) {
        super.paint(g, a);
        if (isSelected()) {
            Rectangle r = a.getBounds();
            g.setColor(Color.BLUE);
            g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
        }
    }
}
