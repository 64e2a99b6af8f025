/*
 * Checks that a color saved in the user's settings file shows up in the color chooser's predefined
 * list and, once picked and confirmed with OK, is what UIColorChooser.showDialog returns. The test
 * writes the settings file under a temporary folder, points the 2c8.appdata.roaming property at
 * it, opens the dialog through Edt.later and drives it on the event thread.
 */
package se.pelrabex.mt.ui.colors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.mt.ui.Edt;

class UIColorChooserTest {

    @AfterEach
    void close() throws Exception {
        // Cleared after each test so the temporary folder does not stay the settings location for
        // later tests; Edt.disposeAll then closes the windows left open.
        System.clearProperty("2c8.appdata.roaming");
        Edt.disposeAll();
    }

    @Test
    void savedColorPickedInTheDialogIsReturned(@TempDir Path appData) throws Exception {
        Color brand = new Color(0x12, 0x80, 0x56);
        Files.createDirectories(appData.resolve("settings"));
        // Each line is a name and a color as its packed RGB int; Brand is the second entry, which
        // is why index 1 is selected below.
        Files.writeString(appData.resolve("settings/user-defined-colors.properties"),
                "Accent=" + Color.ORANGE.getRGB() + "\nBrand=" + brand.getRGB() + "\n");
        System.setProperty("2c8.appdata.roaming", appData.toString());
        JFrame frame = Edt.call(JFrame::new);

        // showDialog returns only when the dialog closes, so it runs through Edt.later and its
        // result arrives through the future.
        CompletableFuture<Color> chosen = Edt.later(() -> UIColorChooser.showDialog(frame, "Background", Color.WHITE));
        ColorChooserDialog dialog = Edt.showingWindow(ColorChooserDialog.class);
        Edt.run(() -> {
            PredefinedColorsList list = Edt.find(dialog, PredefinedColorsList.class, l -> true);
            list.setSelectedIndex(1);
            Edt.find(dialog, JButton.class, b -> b.getText().equals(UIManager.getString("ColorChooser.okText"))).doClick();
        });

        assertEquals(brand, chosen.get(10, TimeUnit.SECONDS));
    }
}
