package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.mt.ui.laf.PelrabexLookAndFeel;

/**
 * Platform flags, look and feel set-up, fonts and file choosers shared by the UI components.
 */
public class UISwingUtils {

    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static final boolean MAC_OS_X = OS.startsWith("mac");
    public static final boolean WINDOWS = OS.startsWith("windows");
    public static final boolean LINUX = OS.contains("linux");

    /**
     * Installs the system look and feel wrapped by PelrabexLookAndFeel, as the examples need.
     *
     * @param decorated whether frames and dialogs get the look and feel's own window decorations
     */
    public static void initLAF(boolean decorated) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            UIManager.setLookAndFeel(new PelrabexLookAndFeel());
        } catch (Exception ex) {
            Logger.getLogger(UISwingUtils.class.getName()).log(Level.WARNING, "Could not install the look and feel", ex);
        }
        JFrame.setDefaultLookAndFeelDecorated(decorated);
        JDialog.setDefaultLookAndFeelDecorated(decorated);
    }

    /**
     * Returns the font, or a logical font of the same style and size when the font cannot show
     * the name of the default locale's language in that language.
     */
    public static Font i18n(Font font) {
        Locale locale = Locale.getDefault();
        if (font.canDisplayUpTo(locale.getDisplayLanguage(locale)) == -1) {
            return font;
        }
        return new Font(Font.DIALOG, font.getStyle(), font.getSize());
    }

    /**
     * True when a showing dialog owned by the window, directly or through other owned windows,
     * passes the test.
     */
    public static boolean isShowingDialog(Window window, Predicate<Dialog> test) {
        for (Window owned : window.getOwnedWindows()) {
            if (owned instanceof Dialog && owned.isShowing() && test.test((Dialog) owned)) {
                return true;
            }
            if (isShowingDialog(owned, test)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the user choose a file with one of the extensions.
     *
     * @param dialogType JFileChooser.OPEN_DIALOG or SAVE_DIALOG; a saved file gets the first
     *                   extension when its name has none of them
     * @param extensions extensions with or without the leading dot, e.g. ".csv"
     * @return the chosen file, or null when the dialog was cancelled
     */
    public static File selectFile(Window parent, int dialogType, File directory, String title, String approveText,
            String fileDescription, String[] extensions) {
        String[] exts = Arrays.stream(extensions).map(e -> e.startsWith(".") ? e.substring(1) : e).toArray(String[]::new);
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogType(dialogType);
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setFileFilter(new FileNameExtensionFilter(fileDescription, exts));
        if (chooser.showDialog(parent, approveText) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (dialogType == JFileChooser.SAVE_DIALOG && exts.length > 0
                && Arrays.stream(exts).noneMatch(e -> name.endsWith("." + e.toLowerCase(Locale.ROOT)))) {
            file = new File(file.getParentFile(), file.getName() + "." + exts[0]);
        }
        return file;
    }

    /**
     * Lets the user choose a directory.
     *
     * @return the chosen directory, or null when the dialog was cancelled
     */
    public static File selectDirectory(Component parent, File directory, String title, String approveText) {
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        if (chooser.showDialog(parent, approveText) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }
}
