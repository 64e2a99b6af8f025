/*
 * Covers a frame with a translucent gray glass pane while a modal dialog, other than the listed
 * progress-bar classes, is showing over it. Window activation and deactivation trigger
 * updateState, which installs the pane and makes it visible whenever such a dialog is showing. It
 * also adds a one-shot hide listener to each open dialog so that closing one rechecks the state.
 * The pane fades in by raising its fill opacity on a Swing timer that starts on its first paint.
 */
package se.pelrabex.mt.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.ui.laf.UIColorScheme;

public class UIBlurFrame extends JFrame {

    /**
     * Created once per frame and reused for every blur, so its opacity and timer live as long as
     * the frame.
     */
    private final JComponent blurredGlassPane;

    public UIBlurFrame() throws HeadlessException {
        this.blurredGlassPane = new BlurGlassPane();
        setup();
    }

    public UIBlurFrame(String title) throws HeadlessException {
        super(title);
        this.blurredGlassPane = new BlurGlassPane();
        setup();
    }

    private void setup() {
        // Opening a modal dialog deactivates the frame and closing it reactivates the frame, so
        // both events recheck whether the blur is needed.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                updateState();
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
                updateState();
            }
        });

    }

    private void updateState() {
        boolean blurred = isShowingModalDialog();

        if (blurred) {
            // The pane is installed before it is made visible below, so the blurred pane is the
            // one that gets shown.
            setGlassPane(blurredGlassPane);
            getModalDialogs().forEach(dlg -> {
                // Removes itself on the first hide and re-runs updateState, which hides the pane
                // once no qualifying modal dialog is left.
                dlg.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentHidden(ComponentEvent e) {
                        dlg.removeComponentListener(this);
                        updateState();
                    }
                });
            });
        }

        // When no modal dialog is showing, the pane is only hidden; it stays installed as the
        // glass pane.
        blurredGlassPane.setVisible(blurred);
    }

    private boolean isBlurActive() {
        return getGlassPane() == blurredGlassPane && blurredGlassPane.isVisible();
    }

    /**
     * Matched by simple class name only, so any class with one of these names, from any package,
     * is excluded from blurring.
     */
    private List<String> progressBars = Arrays.asList("ProgressBarDialog", "UIProgressBar");

    private boolean isShowingModalDialog() {
        // Blur is wanted only for dialogs that are modal and are not one of the progress-bar
        // classes.
        return UISwingUtils.isShowingDialog(this, dlg -> dlg.isModal() &&
                        !progressBars.contains(dlg.getClass().getSimpleName()));
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    @Override
    public void setGlassPane(Component glassPane) {
        super.setGlassPane(glassPane);
        // Repaints so the new glass pane shows at once instead of on the next paint.
        repaint();
    }

    private Collection<Window> getModalDialogs() {
        // Keeps only visible, modal dialogs whose parent is this frame; dialogs owned by other
        // windows are ignored.
        return Stream.of(Window.getWindows())
                .filter(w -> !progressBars.contains(w.getClass().getSimpleName()))
                .filter(Component::isVisible)
                .filter(w -> w.getParent() == this)
                .filter(w -> w instanceof Dialog)
                .map(Dialog.class::cast)
                .filter(Dialog::isModal)
                .collect(Collectors.toList());
    }


    private class BlurGlassPane extends JComponent {

        private BufferedImage img;

        private Timer fadeInTimer;
        private final float maxOpacity = .3f;
        private float opacity = 0;

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;

            Color oldColor = g2.getColor();
            Composite oldComposite = g2.getComposite();

            // Fills the pane's bounds with gray at the current opacity, then restores the color
            // and composite so later painting is unaffected.
            g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
            g2.fill(getBounds());

            g2.setColor(oldColor);
            g2.setComposite(oldComposite);

            // The timer is created on the first paint only. It adds 0.01 every 10 ms until it
            // reaches 0.3, which takes about 30 ticks or roughly 300 ms, and repaints on each
            // tick.
            if (fadeInTimer == null) {
                fadeInTimer = new Timer(10, evt -> {
                    opacity += 0.01f;
                    if (opacity >= maxOpacity) {
                        opacity = maxOpacity;
                        fadeInTimer.stop();
                    }
                    repaint();
                });
                fadeInTimer.start();
            }
        }

        private ConvolveOp boxBlur(int radius) {
            // The kernel is square with side 2·radius+1, and every cell has the same weight so the
            // weights add up to 1. For example, radius 1 gives a 3×3 kernel of 1/9 each.
            int size = radius * 2 + 1;
            float weight = 1.0f / (size * size);
            float[] data = new float[size * size];
            for (int i = 0; i < data.length; i++) {
                data[i] = weight;
            }

            Kernel kernel = new Kernel(size, size, data);
            return new ConvolveOp(kernel);
        }

        private ConvolveOp gaussianBlur(int radius, boolean horizontal) {
            int size = radius * 2 + 1;
            float[] data = new float[size];

            // Sigma is radius/3, so radius 3 gives sigma 1 and a 7-tap kernel. Dividing by the
            // total makes the taps add up to 1, which keeps the brightness unchanged.
            float sigma = radius / 3.0f;
            float twoSigmaSquare = 2.0f * sigma * sigma;
            float sigmaRoot = (float) Math.sqrt(twoSigmaSquare * Math.PI);
            float total = 0.0f;

            for (int i = -radius; i <= radius; i++) {
                float distance = i * i;
                int index = i + radius;
                data[index] = (float) Math.exp(-distance / twoSigmaSquare) / sigmaRoot;
                total += data[index];
            }

            for (int i = 0; i < data.length; i++) {
                data[i] /= total;
            }

            Kernel kernel;
            // A horizontal pass uses a size×1 kernel and a vertical pass uses 1×size, so running
            // both passes gives a 2D blur. EDGE_NO_OP leaves the border pixels unfiltered.
            if (horizontal) {
                kernel = new Kernel(size, 1, data);
            } else {
                kernel = new Kernel(1, size, data);
            }

            return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);

        }
    }

    /** Test and debug method */
    public static void main(String[] args) throws Exception {
        UISwingUtils.initLAF(false);

        SwingUtilities.invokeLater(() -> {
            JFrame frame = new UIBlurFrame();
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.getContentPane().setLayout(new VerticalLayout());
            frame.getContentPane().add(new JLabel(" öflkasdjfölakjsdöf lkajsödflkjaös ldfkj"));
            frame.getContentPane().add(Box.createVerticalStrut(10));
            frame.getContentPane().add(new JTextField("Text text text", 40));
            // Each press on the content pane opens a 200×200 modal dialog owned by the frame,
            // which makes the blur appear.
            frame.getContentPane().addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {

                    JDialog dialog = new JDialog(frame, true);
                    dialog.setSize(200, 200);
                    dialog.setLocationRelativeTo(frame);
                    // For a modal dialog this call blocks until the dialog is closed.
                    dialog.setVisible(true);
                }
            });

            frame.setSize(800, 600);
            frame.setVisible(true);
        });

    }
}
