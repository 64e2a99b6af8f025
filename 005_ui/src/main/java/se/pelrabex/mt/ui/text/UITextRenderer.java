package se.pelrabex.mt.ui.text;

/**
 * Custom text renderer.
 */
public interface UITextRenderer {
  
  /**
   * Render text representation of given object.
   * 
   * @param o object to render.
   * @return either string representation of <tt>o</tt> or subclass defined representation of <tt>o</tt> or <tt>null</tt> if <tt>o</tt> is <tt>null</tt>.
   */
  public abstract String render(Object o);
  
}
