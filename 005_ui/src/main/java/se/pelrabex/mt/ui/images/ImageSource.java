/*
 * A source of images with a name and a component, a selected image URL, an input check and
 * disposal.
 */
package se.pelrabex.mt.ui.images;

import java.net.URL;

import javax.swing.JComponent;

public interface ImageSource {

    public String getSourceName();

    public JComponent getUIComponent();

    public URL getSelectedImage();

    public void setSelectedImage(URL imageURL);

    public void dispose();

    public boolean isInputValid();
}
