package se.pelrabex.mt.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Timer;

/**
 * Extension to KeyListener with added functionality to deal with the occasional quirks
 * of X11.
 */
public abstract class UIKeyListener implements KeyListener
{
  /**
   * The OS check runs once per instance.
   */
  private boolean isLinux = System.getProperty("os.name").toLowerCase().startsWith("linux");
  private Timer timer;
  private KeyEvent releaseEvent;

  /**
   * Construct a new KeyListener using a Swing timer when running on Linux.
   */
  public UIKeyListener()
  {
    if (isLinux)
      timer = new Timer(1, new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          timerTriggered();
        }
      });
  }


  @Override
  public final void keyPressed(KeyEvent e)
  {
    // A press arriving within the timer delay cancels the pending release. This keeps X11
    // auto-repeat release/press pairs from reaching released.
    if (isLinux)
      timer.stop();
    pressed(e);
  }


  @Override
  public final void keyTyped(KeyEvent e)
  {
    typed(e);
  }


  @Override
  public final void keyReleased(KeyEvent e)
  {
    if (isLinux)
    {
      // Only the latest release is kept. Earlier ones in a burst are dropped.
      releaseEvent = e;
      timer.restart();
    }
    else
    {
      released(e);
    }
  }

  public final void timerTriggered()
  {
    if (isLinux)
    {
      timer.stop();
      released(releaseEvent);
    }
  }
  /**
   * Triggered on key press. These are always sent individually.
   *
   * @param e
   */
  public abstract void pressed(KeyEvent e);


  /**
   * Typed is similar to pressed with subtle differences.
   *
   * @param e
   */
  public abstract void typed(KeyEvent e);


  /**
   * Triggered when the key is released. They may be sent in bunches on Linux.
   *
   * @param e
   */
  public abstract void released(KeyEvent e);
}
