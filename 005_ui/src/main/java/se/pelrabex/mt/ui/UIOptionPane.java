/*
 * Wraps JOptionPane dialogs so they can be shown from any thread and still return the user's
 * answer. Each method packs its JOptionPane call into a FutureTask and hands it to call. call runs
 * the task directly on the event dispatch thread, or from other threads waits for it there via
 * invokeAndWait, then reads the result from the task. Checked failures come back as
 * RuntimeException.
 */
package se.pelrabex.mt.ui;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class UIOptionPane
{

  public static int showConfirmDialog(
    final Component parent,
    final Object message)
  {
    // The raw Callable makes the result an Object, hence the cast to Integer. The value is the
    // option JOptionPane returns, such as YES_OPTION or CLOSED_OPTION.
    return (Integer) call(new FutureTask<>(new Callable()
    {
      @Override
      public Object call() throws Exception
      {
        return JOptionPane.showConfirmDialog(
          parent,
          message);
      }
    }));
  }


  public static int showConfirmDialog(
    final Component parent,
    final Object message,
    final String title,
    final int optionType)
  {
    return (Integer) call(new FutureTask<>(new Callable()
    {
      @Override
      public Object call() throws Exception
      {
        return JOptionPane.showConfirmDialog(
          parent,
          message,
          title,
          optionType);
      }
    }));
  }

  /**
   * Same confirm dialog with a message type added.
   */
  public static int showConfirmDialg(
    final Component parent,
    final Object message,
    final String title,
    final int optionType,
    final int messageType)
  {
    return (Integer) call(new FutureTask<>(new Callable()
    {
      @Override
      public Object call() throws Exception
      {
        return JOptionPane.showConfirmDialog(
          parent,
          message,
          title,
          optionType,
          messageType);
      }
    }));
  }


  /**
   * Adds a custom icon to the five-argument variant above.
   */
  public static int showConfirmDialg(
    final Component parent,
    final Object message,
    final String title,
    final int optionType,
    final int messageType,
    final Icon icon)
  {
    return (Integer) call(new FutureTask<>(new Callable()
    {
      @Override
      public Object call() throws Exception
      {
        return JOptionPane.showConfirmDialog(
          parent,
          message,
          title,
          optionType,
          messageType,
          icon);
      }
    }));
  }


  /**
   * Message dialogs give no answer; the task returns null only so that it fits call.
   */
  public static void showMessageDialog(
    final Component parent,
    final Object message,
    final String title,
    final int messageType,
    final Icon icon)
  {
    call(new FutureTask<>(new Callable<Void>()
    {
      @Override
      public Void call() throws Exception
      {
        JOptionPane.showMessageDialog(
          parent,
          message,
          title,
          messageType,
          icon);
        return null;
      }
    }));
  }

  public static void showMessageDialog(
    final Component parent,
    final Object message,
    final String title,
    final int messageType)
  {
    call(new FutureTask<Void>(new Callable<Void>()
    {
      @Override
      public Void call() throws Exception
      {
        JOptionPane.showMessageDialog(
          parent,
          message,
          title,
          messageType);
        return null;
      }
    }));
  }


  public static void showMessageDialog(
    final Component parent,
    final Object message)
  {
    call(new FutureTask<Void>(new Callable<Void>()
    {
      @Override
      public Void call() throws Exception
      {
        JOptionPane.showMessageDialog(parent, message);
        return null;
      }
    }));
  }


  public static int showOptionDialog(
    final Component parent,
    final Object message,
    final String title,
    final int optionType,
    final int messageType,
    final Icon icon,
    final Object[] options,
    final Object initialValue)
  {
    // Typed as Callable<Integer>, so no cast is needed. The result is the index of the chosen
    // entry in options, or CLOSED_OPTION if the dialog was closed.
    return call(new FutureTask<>(new Callable<Integer>()
    {
      @Override
      public Integer call() throws Exception
      {
        return JOptionPane.showOptionDialog(
          parent,
          message,
          title,
          optionType,
          messageType,
          icon,
          options,
          initialValue);
      }
    }));
  }


  /**
   * Blocks the calling thread until the dialog closes. On the event dispatch thread the task runs
   * inline, because invokeAndWait cannot be called from that thread. Elsewhere invokeAndWait
   * queues the task and waits for it.
   */
  private static <T> T call(FutureTask<T> future)
  {
    if (SwingUtilities.isEventDispatchThread())
    {
      try
      {
        future.run();
        // After run the task is complete, so get returns at once. An exception thrown inside the
        // dialog call comes out here as ExecutionException.
        return future.get();
      }
      catch (Exception ex)
      {
        throw new RuntimeException(ex);
      }
    }
    else
    {
      try
      {
        SwingUtilities.invokeAndWait(future);
        // FutureTask catches exceptions from the callable itself, so they arrive through get as
        // ExecutionException rather than from invokeAndWait.
        return future.get();
      }
      catch (InterruptedException ex)
      {
        throw new RuntimeException(ex);
      }
      catch (InvocationTargetException ex)
      {
        throw new RuntimeException(ex);
      }
      catch (ExecutionException ex)
      {
        throw new RuntimeException(ex);
      }
    }
  }


}
