// Stand-in for the host application's icons: the icon: and type-icon: URL schemes and the drawable icon factory,
// all answering with blank placeholders of the asked size.
package se.pelrabex.host;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.osgi.service.url.AbstractURLStreamHandlerService;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.Type;

public class HostIcons extends AbstractURLStreamHandlerService implements DrawableIconFactory {

    public static final String[] PROTOCOLS = {"icon", "type-icon"};

    private static final byte[] BLANK = png(16, 16);

    @Override
    public Icon createDrawableIcon(Type type, Dimension size) {
        return new ImageIcon(new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB));
    }

    @Override
    public URLConnection openConnection(URL url) {
        return new URLConnection(url) {
            @Override
            public void connect() {
                connected = true;
            }

            @Override
            public String getContentType() {
                return url.getQuery() == null ? "image/png" : "text/plain";
            }

            /** A tag ("icon:t16?document") lists its images' URLs a line each: here one, named after the tag. */
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(url.getQuery() == null ? BLANK : (url.getProtocol() + ":" + url.getPath()
                        + "/" + url.getQuery() + ".png\n").getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static byte[] png(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
