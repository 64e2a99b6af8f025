package se.pelrabex.mt.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

/**
 * Glass pane that shows a centered animated bar icon and takes mouse and key input while visible.
 */
public class UIWorkingGlassPane extends JComponent {
    private UIBarsLoadIcon icon;
    private Component focusOwner;

    public UIWorkingGlassPane() {
        this(TickerType.LARGE);
    }
    
    public UIWorkingGlassPane(final TickerType type) {
        // TickerType sets icon size and bar count. The default LARGE is 150x150 with 5 bars.
        this(type.getTickerSize(), type.getNumBars());
    }
    
    public UIWorkingGlassPane(final Dimension tickerSize, final int numBars) {
        icon = new UIBarsLoadIcon(tickerSize, numBars);
        final JLabel iconLabel = new JLabel() {
            private static final int MARGIN = 20;
            private final Color BACKGROUND = new Color(127, 127, 127);
        };
        iconLabel.setIcon(new UIAnimatedIcon(icon));
        iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Not opaque, so the label fills nothing around the icon.
        iconLabel.setOpaque(false);
        setLayout(new BorderLayout());
        add(iconLabel, BorderLayout.CENTER);

        /*
         * An empty mouse listener makes the pane take the mouse
         * events so they don't reach the components below it.
         */
        addMouseListener(new MouseListener() {
            
            @Override
            public void mouseClicked(MouseEvent e) {}

            @Override
            public void mouseEntered(MouseEvent e) {}

            @Override
            public void mouseExited(MouseEvent e) {}

            @Override
            public void mousePressed(MouseEvent e) {}

            @Override
            public void mouseReleased(MouseEvent e) {}
            
        });
        
        /*
         * An empty KeyListener which gobbles up typing
         * while the pane is visible.
         */
        
        addKeyListener(new KeyListener() {

            @Override
            public void keyPressed(KeyEvent e) {}

            @Override
            public void keyReleased(KeyEvent e) {}

            @Override
            public void keyTyped(KeyEvent e) {}
            
        });
        
    }
    
    @Override
    public void setVisible(boolean aFlag) {
        if (aFlag && !isVisible())
            focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        super.setVisible(aFlag);
        // The animation runs only while the pane is visible. A second setVisible(true) leaves a
        // running icon alone, and hiding always stops it. The pane holds the focus while it shows,
        // so typing stops here, and gives it back when hidden.
        if (aFlag && !icon.isRunning())
            icon.start();
        else if (!aFlag)
            icon.stop();
        if (aFlag)
            requestFocusInWindow();
        else if (focusOwner != null)
            focusOwner.requestFocusInWindow();
    }
    
    /** Override so we don't paint the background. */
    @Override
    protected void paintComponent(Graphics g) {
        // Nothing is drawn here: only the composite is set to 85% alpha.
        Graphics2D g2 = (Graphics2D)g;
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
    }
    
    public static enum TickerType {
        SMALL(new Dimension(50, 50), 3),
        MEDIUM(new Dimension(100, 100), 4),
        LARGE(new Dimension(150, 150), 5);
        
        private Dimension tickerSize;
        private int numBars;

        TickerType(final Dimension tickerSize, final int numBars) {
            this.tickerSize = tickerSize;
            this.numBars = numBars;
        }
        
        public Dimension getTickerSize() {
            return tickerSize;
        }

        public int getNumBars() {
            return numBars;
        }
    }
}
