/*
 * Base dialog that adds four behaviours to JDialog: a gray overlay that fades in while a modal
 * child dialog is showing, a reference-counted busy glass pane, Escape handling that follows the
 * default close operation, and a size remembered per dialog class. Window listeners registered by
 * the constructors drive the overlay and save or restore the size.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.UIWorkingGlassPane;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class UIDialog extends JDialog {

	/**
	 * Keyed by the runtime class, so all instances of one subclass share the last closed size;
	 * closing one at 500x300 makes the next open at 500x300.
	 */
	private static Map<Class,Dimension> sizeMap = new HashMap<>();
	/**
	 * Nesting depth of setBusy(true) calls not yet matched by setBusy(false), clamped so it never
	 * stays below zero.
	 */
	private int busyCount = 0;
	private final JComponent blurredGlassPane = new BlurGlassPane();

	public UIDialog() {
		setup();
		init();
	}

	public UIDialog(Window parent) {
		super(parent);
		setup();
		init();
	}

	public UIDialog(Frame frame, boolean modal) {
		super(frame, modal);
		setup();
		init();
	}

	public UIDialog(JDialog parent, boolean modal) {
		super(parent, modal);
		setup();
		init();
	}

	public UIDialog(Frame parent, String title, boolean modal) {
		this(parent,modal);
		setup();
		setTitle(title);
	}

	private void setup() {
		this.addWindowListener(new WindowAdapter() {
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

	/**
	 * Runs on each activation change: when a qualifying modal child is showing, the overlay is
	 * installed and each such child gets a one-shot hidden listener that removes itself and
	 * re-runs this method, so the overlay clears once the child hides.
	 */
	private void updateState() {
		boolean blurred = isShowingModalDialog();
		if (blurred) {
			setGlassPane(blurredGlassPane);
			getModalDialogs().forEach( dlg -> dlg.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentHidden(ComponentEvent e) {
					dlg.removeComponentListener(this);
					updateState();
				}
			}));
		}
		blurredGlassPane.setVisible(blurred);
	}

	protected boolean isBlurActive() {
		return this.getGlassPane() == blurredGlassPane && blurredGlassPane.isVisible();
	}

	/**
	 * Dialogs whose simple class name is in this list never trigger the overlay, in either modal
	 * check below.
	 */
	private List<String> progressBars = Arrays.asList("ProgressBarDialog", "UIProgressBar");

	private boolean isShowingModalDialog() {
		return UISwingUtils.isShowingDialog(this,
				dlg -> dlg.isModal() && !progressBars.contains(dlg.getClass().getSimpleName()));
	}

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
	}

	@Override
	public void setGlassPane(Component glassPane) {
		super.setGlassPane(glassPane);
		this.repaint();
	}

	/**
	 * Keeps only visible modal Dialogs whose parent is this dialog, skipping the progress-bar
	 * classes named above.
	 */
	private Collection<Window> getModalDialogs() {
		return Stream.of(Window.getWindows())
				.filter(w -> !progressBars.contains(w.getClass().getSimpleName()))
				.filter(w -> w.isVisible())
				.filter(w -> w.getParent() == this)
				.filter(w -> w instanceof Dialog)
				.map(Dialog.class::cast)
				.filter(Dialog::isModal)
				.collect(Collectors.toList());
	}

	/**
	 * Turns on the busy indicator for this dialog.
	 *
	 * Note that this method is not threadsafe.
	 *
	 * The dialog will only be busy as long as there are matching pairs
	 * busy==true/busy==false calls.
	 *
	 * ex. Setting this to true 3 times, then false 3 times will make the dialog
	 * not busy anymore. If any false call was received before a true call,
	 * this busy false will be ignored.
	 */
	protected void setBusy(boolean busy) {
		if (busy && ++busyCount == 1) {
			// A busy pane is created only on the first nested call, and only if the current glass
			// pane is not already a working pane.
			if (!(getGlassPane() instanceof UIWorkingGlassPane)) {
				UIWorkingGlassPane wgp = new UIWorkingGlassPane(UIWorkingGlassPane.TickerType.MEDIUM);
				setGlassPane(wgp);
			}
			if( !getGlassPane().isVisible() ){
				getGlassPane().setVisible(true);
			}
		} else
		if (!busy && --busyCount <= 0) {
			// Hides whichever glass pane is current, then resets the count to zero so an unmatched
			// false cannot drive it negative.
			getGlassPane().setVisible(false);
			busyCount = 0;
		}
	}

	private void init(){
		// Bound on the root pane for focus anywhere inside the dialog, so Escape works whichever
		// child has focus.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),
			"closeOnEscape");
		getRootPane().getActionMap().put("closeOnEscape", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				switch( getDefaultCloseOperation() ) {
				case WindowConstants.HIDE_ON_CLOSE:
					setVisible(false);
					break;
				case WindowConstants.DISPOSE_ON_CLOSE:
					dispose();
					break;
				// Sends a closing event so the dialog's window listeners decide, as with the
				// title-bar close button; other operations are ignored.
				case WindowConstants.DO_NOTHING_ON_CLOSE:
					WindowEvent evt = new WindowEvent(UIDialog.this, WindowEvent.WINDOW_CLOSING);
					dispatchEvent(evt);
					break;
				default:
					break;
				}
			}
		});

		this.addWindowListener( new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				Dimension size = getSize();
				super.windowClosed(e);
				setPreviousSize(size);
			}
			@Override
			public void windowOpened(WindowEvent e) {
				super.windowOpened(e);
				setSize(true);
			}
		});

		if( getParent() != null )
			setLocationRelativeTo(getParent());
	}
	
	/**
	 * With no stored size, as for the first instance of a class, the current size is kept; the
	 * dialog is recentred on its parent only when reposition is true.
	 */
	protected void setSize(boolean reposition) {
		if( getPreviousSize() != null )
			setSize(getPreviousSize());

		if (getParent() != null && reposition)
		    setLocationRelativeTo(getParent());
	}
	
	protected Dimension getPreviousSize(){
		return sizeMap.get(this.getClass());
	}
	
	protected void setPreviousSize( Dimension size ){
		sizeMap.put(this.getClass(), size);
	}
	
	/**
	 * Paints a translucent gray fill whose opacity rises from 0 to 0.3 in steps of 0.01 every 10
	 * ms, about 30 ticks or 300 ms; the convolution helpers build blur kernels.
	 */
	private class BlurGlassPane extends JComponent {
		private BufferedImage image;
		private Timer fadeInTimer;
		private final float maxOpacity = .3f;
		private float opacity = 0;

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D)g;
			Color oldColor = g2.getColor();
			Composite oldComposite = g2.getComposite();
			g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
			g2.setComposite(AlphaComposite
					.getInstance(AlphaComposite.SRC_OVER,
							opacity));
			g2.fill(getBounds());
			g2.setColor(oldColor);
			g2.setComposite(oldComposite);
			// The timer is created only on first paint and opacity is never reset, so the fade
			// plays once per dialog and later showings paint at 0.3 straight away.
			if (fadeInTimer == null) {
				fadeInTimer = new Timer(10, evt -> {
					opacity += .01f;
					if (opacity >= maxOpacity) {
						opacity = maxOpacity;
						fadeInTimer.stop();
					}
					repaint();
				});
				fadeInTimer.start();
			}
		}

		/**
		 * Uniform kernel averaging a square window: radius 2 gives size 5 and 25 weights of 1/25
		 * each.
		 */
		private ConvolveOp boxBlur(int radius) {
			int size = radius * 2 + 1;
			float weight = 1.0f / (size * size);
			float[] data = new float[size * size];
			for (int i = 0; i < data.length; i++) {
			     data[i] = weight;
			}
			Kernel kernel = new Kernel(size, size, data);
			return new ConvolveOp(kernel);
		}

		/**
		 * One-dimensional Gaussian with sigma = radius/3, normalised so the weights sum to 1;
		 * radius 3 gives sigma 1 and seven weights proportional to exp(-i*i/2) for i from -3 to 3,
		 * and EDGE_NO_OP leaves border pixels unchanged.
		 */
		private ConvolveOp gaussianBlur(int radius, boolean horizontal) {
			int size = radius * 2 + 1;
			float[] data = new float[size];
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
			if (horizontal) {
				kernel = new Kernel(size, 1, data);
			} else {
				kernel = new Kernel(1, size, data);
			}
			return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
		}
	}

}
