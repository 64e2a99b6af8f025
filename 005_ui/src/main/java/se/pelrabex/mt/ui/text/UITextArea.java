package se.pelrabex.mt.ui.text;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.Document;

import se.pelrabex.mt.ui.laf.PelrabexLookAndFeel;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A text area with extended functionality.
 * 
 * <p>
 * 
 * Displays a <tt>placeholder</tt> when the text is empty and the text area is not
 * focused.
 * 
 * <p>
 * 
 * The placeholder is only enabled when the <tt>placeholderEnabled</tt> property
 * is true which it is by default.
 * 
 */
public class UITextArea extends JTextArea {
  
  /**
   * Never null, so paintComponent can draw it directly.
   */
  private String placeholder = "";
  private boolean placeholderEnabled = true;
  private final FocusHandler focusHandler = new FocusHandler();
  
  public UITextArea() {
    super();
    addFocusHandler();
  }
  
  public UITextArea(String text) {
    super(text);
    addFocusHandler();
  }
  
  public UITextArea(int rows, int columns) {
    super(rows, columns);
    addFocusHandler();
  }
  
  public UITextArea(String text, int rows, int columns) {
    super(text, rows, columns);
    addFocusHandler();
  }
  
  public UITextArea(Document doc) {
    super(doc);
    addFocusHandler();
  }
  
  public UITextArea(Document doc, String text, int rows, int columns) {
    super(doc, text, rows, columns);
    addFocusHandler();
  }
  
  /**
   * Set a place holder/hint text.
   * 
   * @param placeholder placeholder, <tt>null</tt> is treated as an empty placeholder.
   */
  public void setPlaceholder(String placeholder) {
    String oldPlaceholder = this.placeholder;
    this.placeholder = placeholder == null ? "" : placeholder;
    // No event fires when the old and new placeholder are equal.
    firePropertyChange("placeholder", oldPlaceholder, this.placeholder);
    
    // A repaint is needed because the placeholder is painted, not held as document text.
    repaint();
  }
  
  /**
   * Get current place holder (if any).
   */
  public String getPlaceholder() {
    return placeholder;
  }
 
  /**
   * Get placeholder enabled status.
   * 
   * @return placeholder enabled status, <tt>true</tt> if enabled.
   */
  public boolean isPlaceholderEnabled() {
    return placeholderEnabled;
  }
  
  /**
   * Set to enable/disable placeholder.
   * 
   * @param placeholderEnabled placeholder enabled status, <tt>true</tt> to enable.
   */
  public void setPlaceholderEnabled(boolean placeholderEnabled) {
    boolean oldEnabled = this.placeholderEnabled;
    this.placeholderEnabled = placeholderEnabled;
    firePropertyChange("placeholderEnabled", oldEnabled, this.placeholderEnabled);
    
    repaint();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void paintComponent(Graphics g) {
    // Normal painting gets its own copy of the graphics context, and the placeholder is then drawn
    // on g over it.
    Graphics gc = g.create();
    try {
      super.paintComponent(gc);
    } finally {
      gc.dispose();
    }
    Graphics2D g2 = (Graphics2D)g;
    
    if (isPlaceholderDisplayable()) {
      Font f = getFont();
      Insets ins = getInsets();
      
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
      g2.setFont(f);
      // Drawn as one line at the top left inside the insets, using the font size as the baseline.
      // For example, a top inset of 2 and a 12pt font give y 14. drawString does not break lines.
      g2.drawString(placeholder, ins.left, ins.top + f.getSize());
    }
  }
  
  /**
   * Check if placeholder is displayable.
   * 
   * <p>
   * 
   * You can override this method for advanced functionality like 
   * always display placeholder.
   * 
   * @return <code>true</code> if placeholder should be displayed.
   */
  protected boolean isPlaceholderDisplayable() {
    // The result depends on focus, so FocusHandler must repaint on every focus change.
    return getText().isEmpty() && 
           !isFocusOwner() &&
           isPlaceholderEnabled();
  }
  
  /**
   * Add hint focus handler to this text area.
   */
  private void addFocusHandler() {
    // Called from every constructor so the focus-driven repaint is always in place.
    addFocusListener(focusHandler);
  }
  
  /**
   * Focus handler that triggers a component repaint when focus changes.
   */
  private class FocusHandler implements FocusListener {

    @Override
    public void focusGained(FocusEvent e) {
      repaint();
    }

    @Override
    public void focusLost(FocusEvent e) {
      repaint();
    }
  }
  
  /**
   * Demo window for trying the placeholder by hand.
   */
  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        try {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
          // This look and feel replaces the system one set just before.
          UIManager.setLookAndFeel(new PelrabexLookAndFeel());
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }

        JFrame.setDefaultLookAndFeelDecorated(true);

        final JFrame frame = new JFrame();
        frame.setTitle("2c8 Modeling Tool");
        frame.getContentPane().setLayout(new FlowLayout());

        UITextArea textArea = new UITextArea();
        textArea.setPlaceholder("banana nana nana");
        textArea.setPreferredSize(new Dimension(200, 200));
        JScrollPane scrollPane = new JScrollPane(textArea);
        frame.getContentPane().add(scrollPane);
        
        JTextField other = new JTextField("banana");
        frame.getContentPane().add(other);
        
        final UITextArea fArea = textArea;
        JButton enabledButton = new JButton("enabled");
        // Toggles placeholderEnabled to check that the placeholder hides and shows again.
        enabledButton.addActionListener((evt) -> fArea.setPlaceholderEnabled(!fArea.isPlaceholderEnabled()));
        frame.getContentPane().add(enabledButton);
        
        JButton placeholderButton = new JButton("placeholder");
        // Appends "1" so each click changes the placeholder and fires the property event.
        placeholderButton.addActionListener((evt) -> fArea.setPlaceholder(fArea.getPlaceholder() + "1"));
        frame.getContentPane().add(placeholderButton);
        
        // Deferred so focus moves to the other field after the frame is shown. The text area then
        // starts unfocused and shows its placeholder.
        SwingUtilities.invokeLater(() -> {
          other.requestFocusInWindow();
        });

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(300, 300);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
      }
    });
  }
  
}
