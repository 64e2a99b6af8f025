/*
 * JButton that shows an animated wait icon and is disabled while loading, then restores the
 * caller's icons and last requested enabled state. setIcon, setDisabledIcon and setEnabled record
 * the caller's values, and setLoading bypasses them through super so those records survive the
 * loading phase.
 */
package se.pelrabex.mt.ui.buttons;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

public class UILoadButton extends JButton {
	
	private UIBarsLoadIcon waitIcon = new UIBarsLoadIcon(new Dimension(16, 16), 3);
	private boolean loading = false;
	private Icon icon;
	private Icon disabledIcon;
	/**
	 * Enabled state last requested by callers, applied once loading ends.
	 */
	private boolean reallyEnabled = super.isEnabled();
	
	
	@Override
	public void setEnabled(boolean enabled) {
		// While loading, the button stays disabled and the request is only recorded.
		if (!loading) {
			super.setEnabled(enabled);
		}
		reallyEnabled = enabled;
	}
	
	@Override
	public void setIcon(Icon defaultIcon) {
		this.icon = defaultIcon;
		super.setIcon(defaultIcon);
	}
	
	@Override
	public void setDisabledIcon(Icon disabledIcon) {
		this.disabledIcon = disabledIcon;
		super.setDisabledIcon(disabledIcon);
	}
	
	public synchronized void setLoading(boolean loading) {
		if (this.loading != loading) {
			this.loading = loading;
			if (loading) {
				waitIcon.start(this);
				// Calls super so the saved icon fields keep the caller's icons.
				super.setIcon(waitIcon);
				super.setDisabledIcon(waitIcon);
				super.setEnabled(false);
			} else {
				// The icons and enabled state are restored in the callback given to stop, not
				// right away.
				waitIcon.stop(300, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						UILoadButton.super.setIcon(icon);
						UILoadButton.super.setDisabledIcon(disabledIcon);
						UILoadButton.super.setEnabled(reallyEnabled);
					}
				});
			}
		}
	}
}
