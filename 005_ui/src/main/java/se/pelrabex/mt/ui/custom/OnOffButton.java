/*
 * A toggle component that keeps two booleans, on and rollover, and fires each change as a property
 * change under "on" or "rollover". The BasicOnOffButtonUI delegate listens for these changes and
 * does all painting and mouse handling. updateUI builds that delegate directly rather than asking
 * the UI manager.
 */
package se.pelrabex.mt.ui.custom;

import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.UISwingUtils;

public class OnOffButton extends JComponent {

    //UI variables
    private static final String uiClassID = "OnOffButtonUI";
    
    //logical properties
    private boolean state;
    private boolean rollover;
    
    /**
     * state is set before updateUI because the delegate's constructor reads isOn to place the
     * knob.
     */
    public OnOffButton (boolean state) {
        this.state = state;
        this.rollover = false;
        updateUI();
    }
    
    /**
     * Any layout manager passed in is ignored, so the component keeps no layout.
     */
    @Override
    public void setLayout(LayoutManager mgr) {}
    
    public boolean isOn() {
        return this.state;
    }
    
    /**
     * firePropertyChange skips equal old and new values, so setting the current state starts no
     * animation.
     */
    public void setOn (boolean state) {
        boolean old = this.state;
        this.state = state;
        firePropertyChange("on", old, state);
    }
    
    public boolean isRollover() {
        return this.rollover;
    }
    
    public void setRollover (boolean rollover) {
        boolean old = this.rollover;
        this.rollover = rollover;
        firePropertyChange("rollover", old, rollover);
    }
    
    @Override
    public String getUIClassID() {
        return uiClassID;
    }
    
    @Override
    public void updateUI() {
        setUI(new BasicOnOffButtonUI(this));
    }
    
    /**
     * Narrows the argument type so only this delegate can be installed.
     */
    public void setUI (BasicOnOffButtonUI newUI) {
        super.setUI(newUI);
    }
    
    @Override
    public BasicOnOffButtonUI getUI() {
        return (BasicOnOffButtonUI)ui;
    }
    
    /**
     * Demo that shows one off and one on toggle between two labels.
     */
    public static void main(String[] args) {
        UISwingUtils.initLAF(false);
        
        SwingUtilities.invokeLater(() -> {
            UIManager.put("OnOffButtonUI", BasicOnOffButtonUI.class.getName());
            JFrame testFrame = new JFrame("TEST");
            testFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            OnOffButton oob = new OnOffButton(false);
            // The button is already off, so this call fires no event.
            oob.setOn(false);
 
            JPanel p = new JPanel(new MigLayout(""));
            p.add(new JLabel("hello"), "cell 0 0");
            p.add(oob, "cell 0 1");
            p.add(new OnOffButton(true), "cell 0 2");
            p.add(new JLabel("bye"), "cell 0 3");
        
            testFrame.add(p);
            testFrame.pack();
            testFrame.setVisible(true);
        });
        
    }

}
