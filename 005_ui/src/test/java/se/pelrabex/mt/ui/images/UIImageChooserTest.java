/*
 * Checks that an image picked from the repository list in UIImageChooser and confirmed through the
 * root pane's confirm action reaches onConfirm as a URL built from the image's UUID. The
 * repository is faked with two images, the chooser is shown through Edt.later because show blocks,
 * and the test waits until the list has loaded both entries before acting. Confirming with nothing
 * selected must leave the chooser open.
 */
package se.pelrabex.mt.ui.images;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.ui.Edt;
import se.pelrabex.mt.ui.Fakes;
import se.pelrabex.mt.ui.UIImageList;

class UIImageChooserTest {

    @AfterEach
    void close() throws Exception {
        Edt.disposeAll();
    }

    @Test
    void repositoryImageChosenAndConfirmedIsHandedOn() throws Exception {
        Map<String, MTImage> images = Map.of(
                "u-1", Fakes.fake(MTImage.class, Map.of("getName", "Logo", "getImageData", new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))),
                "u-2", Fakes.fake(MTImage.class, Map.of("getName", "Map", "getImageData", new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB))));
        // findImage answers by its first argument, the UUID, from the map above.
        MTRepository repository = Fakes.fake(MTRepository.class, Map.of("findImageUUIDs", List.of("u-1", "u-2"),
                "findImage", (Function<Object[], Object>) args -> images.get(args[0])));
        CompletableFuture<URL> confirmed = new CompletableFuture<>();
        // onConfirm and onCancel both complete the future, with the chosen URL or with null, so
        // the test can wait on either outcome.
        UIImageChooser chooser = Edt.call(() -> new UIImageChooser(repository, null, UIImageChooser.ImageTag.values()) {
            protected void onConfirm() {
                confirmed.complete(getImageURL().orElse(null));
            }

            protected void onCancel() {
                confirmed.complete(null);
            }

            protected void onHide() {
            }
        });
        Edt.later(() -> {
            chooser.show(null, 200, 400);
            return null;
        });
        Edt.waitFor(chooser::isShowing);
        UIImageList list = Edt.find(chooser.getContentPane(), UIImageList.class, l -> true);
        // The list fills after the chooser shows, so the test waits for both entries before
        // selecting.
        Edt.waitFor(() -> list.getModel().getSize() == 2);

        // No image is selected yet, so confirming must not close the chooser.
        Edt.run(() -> enter(chooser));
        assertTrue(Edt.call(chooser::isShowing));
        Edt.run(() -> {
            // Index 1 holds the second UUID that findImageUUIDs lists, as the expected URL shows.
            list.setSelectedIndex(1);
            enter(chooser);
        });

        // The URL's text ends in the chosen image's UUID, u-2.
        assertEquals("mt:image/u-2", confirmed.get(10, TimeUnit.SECONDS).toExternalForm());
    }

    private static void enter(UIImageChooser chooser) {
        // Fires the action bound as confirm on the root pane directly, with no key event.
        chooser.getRootPane().getActionMap().get("confirm").actionPerformed(new ActionEvent(chooser, 0, null));
    }
}
