// Stand-in for the sign-in service's user avatar: a drawn head and shoulders in a colour taken from the user id.
package se.pelrabex.auth;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class AppsAvatar {

    private final Color colour;

    AppsAvatar(String userId) {
        colour = Color.getHSBColor((userId.hashCode() & 0xffff) / 65536f, 0.45f, 0.75f);
    }

    /** The avatar as a base64-encoded PNG of size x size pixels. */
    public String base64(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image(size), "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    public Icon icon(int size) {
        return new ImageIcon(image(size));
    }

    private BufferedImage image(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setClip(new Ellipse2D.Float(0, 0, size, size));
        g.setColor(colour);
        g.fillRect(0, 0, size, size);
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Float(size * 0.3f, size * 0.15f, size * 0.4f, size * 0.4f));
        g.fill(new Ellipse2D.Float(size * 0.15f, size * 0.6f, size * 0.7f, size * 0.7f));
        g.dispose();
        return image;
    }
}
