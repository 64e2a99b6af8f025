package se.pelrabex.mt.ui.laf;

import java.awt.Image;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import se.pelrabex.mt.tools.URLS;

/**
 * Image icon that can hold several resolutions of one image. The first image gives the icon's
 * size; the painting graphics picks the variant that suits its scale. An image loaded from a
 * class-path or file URL "name.png" gets "name@2x.png" beside it as a second variant when that
 * exists. An image that cannot be read, or no URL, gives an icon without image, as ImageIcon does.
 */
public class HiDpiIcon extends ImageIcon {

    public HiDpiIcon(URL url) {
        if (url == null) {
            return;
        }
        BufferedImage base = read(url);
        if (base != null) {
            BufferedImage hi = null;
            String spec = url.toString();
            if (spec.endsWith(".png") && ("file".equals(url.getProtocol()) || "jar".equals(url.getProtocol()))) {
                try {
                    hi = read(new URL(spec.substring(0, spec.length() - 4) + "@2x.png").openStream());
                } catch (IOException ex) {
                    // no @2x variant
                }
            }
            setImage(hi == null ? base : new BaseMultiResolutionImage(base, hi));
        }
        setDescription(url.toString());
    }

    /**
     * @param spec a URL as URLS.createURL takes it, e.g. "icon:t48/question.png"
     */
    public HiDpiIcon(String spec) {
        this(URLS.createURL(spec));
    }

    public HiDpiIcon(byte[] data) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image != null) {
                setImage(image);
            }
        } catch (IOException ex) {
            Logger.getLogger(HiDpiIcon.class.getName()).log(Level.WARNING, "Unreadable icon data ({0})", ex.getMessage());
        }
    }

    /**
     * @param images the variants, the one at scale 1 first
     */
    public HiDpiIcon(Image[] images) {
        setImage(images.length == 1 ? images[0] : new BaseMultiResolutionImage(images));
    }

    public ImageIcon getImageIcon() {
        return this;
    }

    private static BufferedImage read(URL url) {
        try {
            return read(url.openStream());
        } catch (IOException ex) {
            Logger.getLogger(HiDpiIcon.class.getName()).log(Level.WARNING, "Icon not readable: {0} ({1})",
                    new Object[] {url, ex.getMessage()});
            return null;
        }
    }

    private static BufferedImage read(InputStream in) throws IOException {
        try (in) {
            return ImageIO.read(in);
        }
    }
}
