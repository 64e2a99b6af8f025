// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public interface MTUserHeader {

    String getUserName();

    String getFullName();

    Optional<String> getGlobalID();

    boolean isEnabled();

    /** Users are identified by their user names. */
    default String getUserId() {
        return getUserName();
    }

    default Icon getAvatar24() {
        return avatar24(getUserId(), getFullName());
    }

    /** A 24 pixel disc in a colour taken from the key, with the first letter of the name. */
    static Icon avatar24(String key, String name) {
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((String.valueOf(key).hashCode() & 0xffff) / 65536f, 0.45f, 0.75f));
        g.fillOval(0, 0, 24, 24);
        String letter = name == null || name.isBlank() ? "?" : name.strip().substring(0, 1).toUpperCase();
        g.setColor(Color.WHITE);
        g.setFont(g.getFont().deriveFont(Font.BOLD, 13f));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(letter, (24 - fm.stringWidth(letter)) / 2, (24 - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();
        return new ImageIcon(image);
    }

    /** Rights a user can hold in a repository. */
    enum RepositoryPrivilege {
        EXPORT_DATA, PUBLISH, MANAGE_FIELDS, MANAGE_WORKFLOW, MANAGE_LISTS, EDIT_APPROVED, LOCK_PREFIX;

        /** The privilege's bit in the server's privilege mask. */
        public long bit() {
            return 1L << ordinal();
        }
    }

    /** Rights a user can hold on the server. */
    enum ServerPrivilege {
        ;

        /** The privilege's bit in the server's privilege mask. */
        public long bit() {
            return 1L << ordinal();
        }

        /** Whether administrators hold the privilege without being given it. */
        public boolean isAdminPrivilege() {
            return true;
        }
    }
}
