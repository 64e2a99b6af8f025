/*
 * The constructor starts a SwingWorker that walks every image UUID in the repository and records
 * each image's name. It publishes the image's URL together with its data, and process, on the
 * event thread, adds the image to the list and selects the wanted one when it arrives. onHold is
 * marked busy before the load and cleared in done, whatever the outcome. dispose cancels the
 * worker without interrupting it.
 */
package se.pelrabex.mt.ui.images;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIImageList;
import se.pelrabex.mt.ui.dialog.OnHoldFunction;
import se.pelrabex.mt.ui.internal.UIBabel;

/**
 * The images stored in the repository, as a grid with their names. The chosen image's URL is
 * "mt:image/" followed by its UUID, which the store serves.
 */
public class ImagePanel extends JPanel implements ImageSource {

    /**
     * Edge length in pixels used when iconSize is null.
     */
    private static final int PRESENTATION_SIZE = 48;

    private final OnHoldFunction onHold;
    private final MTRepository repository;
    private final UIImageList imageList = new UIImageList();
    private final DefaultListModel<URL> listModel = new DefaultListModel<>();
    /**
     * Written by the background thread and read by the text renderer on the event thread, hence a
     * concurrent map.
     */
    private final Map<URL, String> names = new ConcurrentHashMap<>();
    /**
     * The image to select; it may be set before that image has loaded, so process checks each new
     * URL against it.
     */
    private URL selected;
    private LoadWorker worker;

    public ImagePanel(OnHoldFunction onHold, MTRepository repository, URL selectedImage, Integer iconSize) {
        this.onHold = onHold;
        this.repository = repository;
        this.selected = selectedImage;
        setLayout(new BorderLayout());
        JScrollPane sp = new JScrollPane(imageList);
        add(sp, BorderLayout.CENTER);
        int size = iconSize == null ? PRESENTATION_SIZE : iconSize;
        imageList.setImageSize(new Dimension(size, size));
        // Entries without a recorded name show empty text.
        imageList.setTextRenderer(url -> names.getOrDefault(url, ""));
        imageList.setSelectionBackground(new Color(0x77BDBFB6, true));
        imageList.setModel(listModel);
        worker = new LoadWorker();
        // Busy is set before execute, so done always has a busy state to clear.
        onHold.setBusy(true);
        worker.execute();
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(300, 100);
    }

    @Override
    public String getSourceName() {
        return UIBabel.getInstance().getString("ImagePanel.name");
    }

    @Override
    public JComponent getUIComponent() {
        return this;
    }

    @Override
    public URL getSelectedImage() {
        return (URL) imageList.getSelectedValue();
    }

    @Override
    public void setSelectedImage(URL imageURL) {
        selected = imageURL;
        // Storing selected also lets process select the image if it is only loaded later.
        imageList.setSelectedValue(imageURL, true);
    }

    @Override
    public void dispose() {
        // With false the running repository call is not interrupted; the loop stops at its next
        // isCancelled check, and done still clears busy.
        worker.cancel(false);
    }

    @Override
    public boolean isInputValid() {
        return getSelectedImage() != null;
    }

    private class LoadWorker extends SwingWorker<Void, Map.Entry<URL, BufferedImage>> {

        @Override
        protected Void doInBackground() throws Exception {
            for (String uuid : repository.findImageUUIDs()) {
                // Checked once per image, so a cancel stops the walk between images.
                if (isCancelled()) {
                    break;
                }
                MTImage image = repository.findImage(uuid);
                // Missing images and images without data are skipped and never listed.
                BufferedImage data = image == null ? null : image.getImageData();
                if (data != null) {
                    URL url = URLS.createURL("mt:image/" + uuid);
                    // The name is stored before publish, so it is already there when the URL
                    // enters the model and gets rendered.
                    names.put(url, image.getName() == null ? "" : image.getName());
                    publish(new AbstractMap.SimpleEntry<>(url, data));
                }
            }
            return null;
        }

        @Override
        protected void process(List<Map.Entry<URL, BufferedImage>> chunks) {
            for (Map.Entry<URL, BufferedImage> entry : chunks) {
                // The image is registered before its URL is added, so the first render already has
                // it.
                imageList.setImageFor(entry.getKey(), entry.getValue());
                listModel.addElement(entry.getKey());
                if (entry.getKey().equals(selected)) {
                    imageList.setSelectedValue(selected, true);
                }
            }
        }

        @Override
        protected void done() {
            try {
                // get() rethrows a failure from doInBackground wrapped in an ExecutionException,
                // which the catch logs; it is skipped after a cancel, where it would throw
                // CancellationException.
                if (!isCancelled()) {
                    get();
                }
            } catch (Exception ex) {
                Logger.getLogger(ImagePanel.class.getName()).log(Level.SEVERE, "Failed to load the repository images", ex);
            } finally {
                // In finally, so busy is cleared after success, failure or cancellation.
                onHold.setBusy(false);
            }
        }
    }
}
