package se.pelrabex.mt.ui;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.icons.UILoadIcon;

/**
 * Small transparent panel with a turning load icon and a text beside it.
 */
public class UILoadPanel extends JPanel {

    private final UILoadIcon icon = new UILoadIcon();
    private final JLabel label = new JLabel(icon);

    public UILoadPanel() {
        super(new FlowLayout(FlowLayout.LEADING, 0, 0));
        setOpaque(false);
        label.setIconTextGap(4);
        label.setFont(getFont());
        add(label);
    }

    public void start() {
        icon.start(this);
    }

    public void stop() {
        if (icon.isRunning()) {
            icon.stop();
        }
    }

    public void setText(String text) {
        label.setText(text);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // The super constructor sets the font before the label exists.
        if (label != null) {
            label.setFont(font);
        }
    }
}
