/*
 * Shows icons in a scrolling list, loaded by a background worker. load marks the on-hold owner
 * busy and starts the worker, which reads presentation images, then data image URLs, and pairs
 * them by a size-free name. Each pair is published to the event thread, which registers the
 * presentation image and adds the data URL as the list element. The busy state is cleared when the
 * worker ends, whether it succeeded or failed.
 */
package se.pelrabex.mt.ui.images;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIImageList;
import se.pelrabex.mt.ui.dialog.OnHoldFunction;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class IconView extends JPanel {

    private final OnHoldFunction onHold;
    private final Collection<URL> dataURLs;
    private final Collection<URL> presentationURLs;
    private final JScrollPane sp = new JScrollPane();
    private final UIImageList iconList = new UIImageList();
    private final DefaultListModel listModel = new DefaultListModel();

    public IconView(OnHoldFunction parent, Collection<URL> dataURLs, Collection<URL> presentationURLs, int iconSize) {
        this.onHold = parent;
        this.dataURLs = dataURLs;
        this.presentationURLs = presentationURLs;
        setLayout(new BorderLayout());
        add(sp, BorderLayout.CENTER);
        sp.setViewportView(iconList);
        iconList.setImageSize(new Dimension(iconSize, iconSize));
        iconList.setTextRenderer(o -> "");
        iconList.setSelectionBackground(new Color(0x77BDBFB6, true));
        iconList.setModel(listModel);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(300, 100);
    }

    public void load() {
        // Busy is set before the worker starts, and done resets it in a finally block.
        onHold.setBusy(true);
        new LoadImageWorker(dataURLs, presentationURLs).execute();
    }

    /**
     * List elements are data URLs, so this returns the selected data URL, not the presentation URL
     * shown for it.
     */
    public URL getSelectedIcon() {
        return (URL) iconList.getSelectedValue();
    }

    private class LoadImageWorker extends SwingWorker<Void, AbstractMap.Entry<URL, Image>> {

        private final Collection<URL> dataURLs;

        private final Collection<URL> presentationURLs;

        public LoadImageWorker(Collection<URL> dataURLs, Collection<URL> presentationURLs) {
            this.dataURLs = dataURLs;
            this.presentationURLs = presentationURLs;
        }

        /**
         * Each tag URL is read as text holding one image URL per line, and blank lines are
         * skipped. Images that ImageIO cannot decode come back null and are dropped, while any I/O
         * or URL exception ends the whole worker.
         */
        private void readTag(Collection<URL> tagURLs, BiConsumer<URL, BufferedImage> consumer) throws Exception {
            for (URL url : tagURLs) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream()))) {
                    String urlString;
                    while ((urlString = r.readLine()) != null) {
                        if (!urlString.trim().isEmpty()) {
                            URL iconURL = URLS.createURL(urlString);
                            BufferedImage img = ImageIO.read(iconURL);
                            // A line containing color1=ffffff or color2=ffffff, in any letter
                            // case, is drawn over a medium gray background.
                            if (img != null && (urlString.toLowerCase().contains("color1=ffffff")
                                    || urlString.toLowerCase().contains("color2=ffffff"))) {
                                img = createImageWithBackground(img, UIColorScheme.PELRABEX_GRAY_MEDIUM);
                            }
                            if (img != null) {
                                consumer.accept(iconURL, img);
                            }
                        }
                    }
                }
            }
        }

        /**
         * An empty string counts as a number because the loop never runs, so a lone "o", "t" or
         * "i" segment is kept as it is.
         */
        private boolean isNumber(String text) {
            final int len = text.length();
            for (int i = 0; i < len; i++) {
                if (!Character.isDigit(text.charAt(i))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Removes size segments so that one icon at different sizes gives one key. For example,
         * "/set/32/star.png" becomes "/set//star.png". A path without a slash is returned
         * unchanged.
         */
        private String getImageName(URL url) {
            final String path = url.getPath();
            final String[] pathParts = path.split("/");
            if (pathParts.length > 1) {
                return Stream.of(pathParts).map(this::stripIconSize).collect(Collectors.joining("/"));
            }
            return path;
        }

        /**
         * Digit-only segments become empty. o, t or i followed only by digits keeps just the
         * letter, so "t48" becomes "t".
         */
        private String stripIconSize(String s) {
            if (isNumber(s)) {
                return "";
            }
            if ((s.startsWith("o") || s.startsWith("t") || s.startsWith("i"))
                    && isNumber(s.substring(1))) {
                return s.substring(0, 1);
            }
            return s;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // Presentation images are read first so the map is complete before any data URL is
            // looked up. A later image with an equal key replaces an earlier one.
            final Map<String, Image> presentationMap = new HashMap<>();
            readTag(presentationURLs, (url, img) -> presentationMap.put(getImageName(url), img));
            readTag(dataURLs, (url, img) -> {
                String key = getImageName(url);
                if (presentationMap.containsKey(key)) {
                    // Data URLs with no matching presentation image are only reported to standard
                    // output and never reach the list.
                    publish(new AbstractMap.SimpleEntry<>(url, presentationMap.get(key)));
                } else {
                    System.out.println("missing presentation icon: " + key);
                }
            });
            return null;
        }

        @Override
        protected void process(List<Map.Entry<URL, Image>> chunks) {
            for (Map.Entry<URL, Image> entry : chunks) {
                iconList.setImageFor(entry.getKey(), entry.getValue());
                listModel.addElement(entry.getKey());
            }
        }

        @Override
        protected void done() {
            try {
                get();
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            } finally {
                onHold.setBusy(false);
            }
        }

        /**
         * Fills a same-size ARGB copy with the background and then draws the original on top, so
         * transparent pixels show the background.
         */
        private BufferedImage createImageWithBackground(BufferedImage image, Color background) {
            final BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g2 = copy.createGraphics();
            g2.setColor(background);
            g2.fill(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
            g2.drawImage(image, 0, 0, null);
            g2.dispose();
            return copy;
        }
    }
}
